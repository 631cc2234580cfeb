/*
 * Describes a logo: whether the default one is used, an image url, width and height, four margins
 * and four side flags, all fixed at construction.
 */
package com.ralbevan.vn.model;

public class LogoConfig {
    private boolean useDefaultLogo;
    private String url;
    private int width;
    private int height;
    private int topMargin;
    private int rightMargin;
    private int bottomMargin;
    private int leftMargin;
    /**
     * isTop and isLeft are stored but have no getter, so only the right and bottom flags can be
     * read.
     */
    private boolean isTop;
    private boolean isRight;
    private boolean isBottom;
    private boolean isLeft;

    /**
     * Takes twelve arguments in a fixed order: margins top, right, bottom, left, then the side
     * flags in the same order. Because the six ints share one type and the four trailing booleans
     * another, swapping two of them still compiles.
     */
    public LogoConfig(boolean useDefaultLogo, String url, int width, int height, int topMargin, int rightMargin, int bottomMargin, int leftMargin, boolean isTop, boolean isRight, boolean isBottom, boolean isLeft) {
        this.useDefaultLogo = useDefaultLogo;
        this.url = url;
        this.width = width;
        this.height = height;
        this.topMargin = topMargin;
        this.rightMargin = rightMargin;
        this.bottomMargin = bottomMargin;
        this.leftMargin = leftMargin;
        this.isTop = isTop;
        this.isRight = isRight;
        this.isBottom = isBottom;
        this.isLeft = isLeft;
    }

    public boolean isUseDefaultLogo() {
        return useDefaultLogo;
    }

    public String getUrl() {
        return url;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getTopMargin() {
        return topMargin;
    }

    public int getRightMargin() {
        return rightMargin;
    }

    public int getBottomMargin() {
        return bottomMargin;
    }

    public int getLeftMargin() {
        return leftMargin;
    }

    public boolean isRight() {
        return isRight;
    }

    public boolean isBottom() {
        return isBottom;
    }
}
