/*
 * Working replacement for the astickyheader library's sectioned grid adapter (no registry serves
 * it): wraps a grid adapter and inserts a header row before each section. A header takes a whole
 * grid row (the header cell, whose title runs across the row, then empty cells up to the column
 * count), and the section's last row is filled up with empty cells of a tile's height; each grid
 * cell maps to its position in the wrapped adapter.
 */
package dev.dworks.libs.astickyheader;

import android.content.Context;
import android.database.DataSetObserver;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

public class SimpleSectionedGridAdapter extends BaseAdapter {
    private static final int TYPE_HEADER = 0;
    private static final int TYPE_FILLER = 1;
    private static final int TYPE_ROW_FILLER = 2;
    private static final int BASE_TYPES = 3;

    public static class Section {
        int firstPosition;
        CharSequence title;

        public Section(int firstPosition, CharSequence title) {
            this.firstPosition = firstPosition;
            this.title = title;
        }
    }

    private final LayoutInflater inflater;
    private final BaseAdapter baseAdapter;
    private final int sectionResourceId;
    private final int headerLayoutResId;
    private final int headerTextViewResId;
    private GridView gridView;
    private Section[] sections = new Section[0];
    /**
     * For each grid cell: the wrapped position, or -1 for a header's first cell, -2 for a filler in
     * a header's row, -3 for a filler in a row of tiles.
     */
    private int[] cells = new int[0];
    private int builtColumns;
    private CharSequence[] cellTitles = new CharSequence[0];

    public SimpleSectionedGridAdapter(Context context, BaseAdapter baseAdapter, int sectionResourceId,
                                      int headerLayoutResId, int headerTextViewResId) {
        this.inflater = LayoutInflater.from(context);
        this.baseAdapter = baseAdapter;
        this.sectionResourceId = sectionResourceId;
        this.headerLayoutResId = headerLayoutResId;
        this.headerTextViewResId = headerTextViewResId;
        baseAdapter.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                buildCells();
                notifyDataSetChanged();
            }
        });
    }

    public void setGridView(GridView gridView) {
        this.gridView = gridView;
        // a header's title is drawn over the empty cells beside it
        gridView.setClipChildren(false);
        // The column count is known once the grid is laid out: rebuild the rows when it changes.
        gridView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (columns() != builtColumns) {
                    buildCells();
                    notifyDataSetChanged();
                }
            }
        });
    }

    public void setSections(Section[] sections) {
        this.sections = sections.clone();
        Arrays.sort(this.sections, new Comparator<Section>() {
            @Override
            public int compare(Section a, Section b) {
                return a.firstPosition - b.firstPosition;
            }
        });
        buildCells();
        notifyDataSetChanged();
    }

    private int columns() {
        int columns = gridView == null ? 1 : gridView.getNumColumns();
        return columns > 0 ? columns : 1;
    }

    private void buildCells() {
        int columns = columns();
        builtColumns = columns;
        ArrayList<Integer> list = new ArrayList<Integer>();
        ArrayList<CharSequence> titles = new ArrayList<CharSequence>();
        int next = 0;
        for (int position = 0; position < baseAdapter.getCount(); position++) {
            while (next < sections.length && sections[next].firstPosition == position) {
                while (list.size() % columns != 0) {
                    list.add(-3);
                    titles.add(null);
                }
                list.add(-1);
                titles.add(sections[next].title);
                for (int i = 1; i < columns; i++) {
                    list.add(-2);
                    titles.add(null);
                }
                next++;
            }
            list.add(position);
            titles.add(null);
        }
        cells = new int[list.size()];
        cellTitles = titles.toArray(new CharSequence[titles.size()]);
        for (int i = 0; i < cells.length; i++) {
            cells[i] = list.get(i);
        }
    }

    @Override
    public int getCount() {
        return cells.length;
    }

    @Override
    public Object getItem(int position) {
        return cells[position] < 0 ? null : baseAdapter.getItem(cells[position]);
    }

    @Override
    public long getItemId(int position) {
        return cells[position] < 0 ? -1 : baseAdapter.getItemId(cells[position]);
    }

    @Override
    public int getViewTypeCount() {
        return baseAdapter.getViewTypeCount() + BASE_TYPES;
    }

    @Override
    public int getItemViewType(int position) {
        if (cells[position] == -1) {
            return TYPE_HEADER;
        }
        if (cells[position] == -2) {
            return TYPE_FILLER;
        }
        if (cells[position] == -3) {
            return TYPE_ROW_FILLER;
        }
        return baseAdapter.getItemViewType(cells[position]) + BASE_TYPES;
    }

    @Override
    public boolean isEnabled(int position) {
        return cells[position] >= 0 && baseAdapter.isEnabled(cells[position]);
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (cells[position] >= 0) {
            return baseAdapter.getView(cells[position], convertView, parent);
        }
        if (cells[position] == -3) {
            // the grid makes a row as high as its last cell: an invisible copy of the row's first tile
            View tile = baseAdapter.getView(cells[position - position % builtColumns], convertView, parent);
            tile.setVisibility(View.INVISIBLE);
            return tile;
        }
        View view = convertView;
        if (view == null) {
            view = inflater.inflate(sectionResourceId, parent, false);
            if (cells[position] == -1) {
                view = new HeaderCell(view);
            }
        }
        View headerLayout = view.findViewById(headerLayoutResId);
        TextView header = (TextView) view.findViewById(headerTextViewResId);
        if (cells[position] == -1) {
            headerLayout.setVisibility(View.VISIBLE);
            header.setText(cellTitles[position]);
        } else {
            headerLayout.setVisibility(View.INVISIBLE);
        }
        return view;
    }

    /** A header's cell: its section view is as wide as the grid's row and runs over the row's fillers. */
    private class HeaderCell extends FrameLayout {
        HeaderCell(View section) {
            super(section.getContext());
            setClipChildren(false);
            addView(section);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            View section = getChildAt(0);
            int cellWidth = MeasureSpec.getSize(widthMeasureSpec);
            int rowWidth = gridView.getWidth() - gridView.getPaddingLeft() - gridView.getPaddingRight();
            section.measure(MeasureSpec.makeMeasureSpec(Math.max(cellWidth, rowWidth), MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            setMeasuredDimension(cellWidth, section.getMeasuredHeight());
        }

        @Override
        protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
            View section = getChildAt(0);
            section.layout(0, 0, section.getMeasuredWidth(), section.getMeasuredHeight());
        }
    }
}
