/*
 * Stub server endpoints of the entertainment screens (part of the stand-in for the app's API
 * server): replay categories, replays by category and by date, the cartoon, TV-show and football
 * categories and their lists (paged by "start" when it is sent), the film list, the film view
 * report and the videos they link to. Every reply is computed from the request and
 * entertainment.json.
 */
package stubserver;

import org.json.JSONArray;
import org.json.JSONObject;

class EntertainmentRoutes {
    static final int PAGE_SIZE = 10;

    private final StubServer server;
    private final ConfigRoutes config;

    EntertainmentRoutes(StubServer server) {
        this.server = server;
        this.config = new ConfigRoutes(server);
    }

    void register() throws Exception {
        server.route("yVGcsFWeDFGdld2bylHTpNHd", new Checked() {
            StubServer.Reply answer(StubServer.Request request) throws Exception {
                return data(server.data().getJSONArray("replayCategories"));
            }
        });
        server.route("yVGcsFWeBxGb", new Checked() {
            StubServer.Reply answer(StubServer.Request request) throws Exception {
                return replaysOfCategory(request);
            }
        });
        server.route("yVGcsFWeClHRhRXZ", new Checked() {
            StubServer.Reply answer(StubServer.Request request) throws Exception {
                JSONArray replays = replays(number(request, "replay_category_id"), number(request, "replay_date_id"));
                return StubServer.Reply.result(1, "Success", new JSONObject().put("replay_data", replays));
            }
        });
        // category and list endpoints of the cartoons, TV shows and football videos
        String[][] kinds = {
                {"cartoon", "==wYhJHdv9mbDFGdld2bylHTpNHd", "=MWYyR3bv5GTpNHd"},
                {"tvshow", "0Z3co92dDFGdld2bylHTpNHd", "==Ad2NHavdHTpNHd"},
                {"football", "m92b0JWYsxmVpRWZvNUY0V2ZvJXe", "=Y2bvRnYhxGbWlGZl9GTpNHd"}};
        for (final String[] kind : kinds) {
            server.route(kind[1], new Checked() {
                StubServer.Reply answer(StubServer.Request request) throws Exception {
                    return data(server.data().getJSONObject("showCategories").getJSONArray(kind[0]));
                }
            });
            server.route(kind[2], new Checked() {
                StubServer.Reply answer(StubServer.Request request) throws Exception {
                    return shows(kind[0], request);
                }
            });
        }
        server.route("films", new Checked() {
            StubServer.Reply answer(StubServer.Request request) throws Exception {
                JSONArray films = new JSONArray(config.withBase(server.data().getJSONArray("films").toString()));
                return data(films);
            }
        });
        // the videos that the replays, shows and films link to
        JSONObject data = server.data();
        server.media(data.getJSONArray("replays").toString() + data.getJSONArray("shows") + data.getJSONArray("films"),
                "vod", "video/mp4");
        server.route("=YWas1WQkRmVpV2d", new Checked() {
            StubServer.Reply answer(StubServer.Request request) throws Exception {
                return filmViewed(number(request, "film_id"));
            }
        });
    }

    /** A route that answers only the app's own package, as every endpoint of the server does. */
    private abstract class Checked implements StubServer.Route {
        abstract StubServer.Reply answer(StubServer.Request request) throws Exception;

        @Override
        public StubServer.Reply handle(StubServer.Request request) throws Exception {
            String packageName = request.param("package_name");
            if (packageName == null) {
                return StubServer.Reply.status(400);
            }
            if (!config.knownPackage(packageName)) {
                return StubServer.Reply.result(0, "Ứng dụng không được hỗ trợ", null);
            }
            return answer(request);
        }
    }

    private static StubServer.Reply data(JSONArray items) throws Exception {
        return StubServer.Reply.result(1, "Success", new JSONObject().put("data", items));
    }

    /** An integer parameter; -1 when it is missing or not a number. */
    private static int number(StubServer.Request request, String name) {
        try {
            return Integer.parseInt(request.param(name));
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /** The dates that hold replays of the category, newest first, and the replays of the first. */
    private StubServer.Reply replaysOfCategory(StubServer.Request request) throws Exception {
        int categoryId = number(request, "replay_category_id");
        JSONArray dates = new JSONArray();
        JSONArray allDates = server.data().getJSONArray("replayDates");
        for (int i = 0; i < allDates.length(); i++) {
            JSONObject date = allDates.getJSONObject(i);
            if (replays(categoryId, date.getInt("id")).length() > 0) {
                dates.put(date);
            }
        }
        JSONArray replays = dates.length() == 0 ? new JSONArray()
                : replays(categoryId, dates.getJSONObject(0).getInt("id"));
        return StubServer.Reply.result(1, "Success",
                new JSONObject().put("replay_date", dates).put("replay_data", replays));
    }

    private JSONArray replays(int categoryId, int dateId) throws Exception {
        JSONArray result = new JSONArray();
        JSONArray all = server.data().getJSONArray("replays");
        for (int i = 0; i < all.length(); i++) {
            JSONObject replay = all.getJSONObject(i);
            if (replay.getInt("category_id") == categoryId && replay.getInt("date_id") == dateId) {
                result.put(new JSONObject(config.withBase(replay.toString())));
            }
        }
        return result;
    }

    /** The shows of one category of a kind; from "start" on, one page, when start is sent. */
    private StubServer.Reply shows(String kind, StubServer.Request request) throws Exception {
        int categoryId = number(request, "category_id");
        int start = request.param("start") == null ? 0 : number(request, "start");
        if (start < 0) {
            return StubServer.Reply.status(400);
        }
        int end = request.param("start") == null ? Integer.MAX_VALUE : start + PAGE_SIZE;
        JSONArray result = new JSONArray();
        JSONArray all = server.data().getJSONArray("shows");
        int index = 0;
        for (int i = 0; i < all.length(); i++) {
            JSONObject show = all.getJSONObject(i);
            if (show.getString("kind").equals(kind) && show.getInt("category_id") == categoryId) {
                if (index >= start && index < end) {
                    result.put(new JSONObject(config.withBase(show.toString())));
                }
                index++;
            }
        }
        return data(result);
    }

    /** Counts the view in the data's "filmViews" (film id to views). */
    private StubServer.Reply filmViewed(int filmId) throws Exception {
        JSONArray films = server.data().getJSONArray("films");
        for (int i = 0; i < films.length(); i++) {
            if (films.getJSONObject(i).getInt("id") == filmId) {
                synchronized (server.data()) {
                    JSONObject views = server.data().optJSONObject("filmViews");
                    if (views == null) {
                        views = new JSONObject();
                        server.data().put("filmViews", views);
                    }
                    views.put("" + filmId, views.optInt("" + filmId) + 1);
                    return StubServer.Reply.result(1, "Success", new JSONObject().put("views", views.getInt("" + filmId)));
                }
            }
        }
        return StubServer.Reply.result(0, "Phim không tồn tại", null);
    }
}
