/*
 * Lists community buildings fetched page by page from the server and lets the user filter, search,
 * page further, open a building's details, or narrow the list to one user's buildings. Each list
 * change goes through loadBuildings, which builds the query from currentPage, currentFilter,
 * currentSearch, idToken and currentUserInfo and appends the JSON result to the adapter. When more
 * pages exist, a null entry is added to the list, and onItemClick treats a null item as a request
 * for the next page. onFinish stores the page, filter, user, items and grid scroll state in
 * activity.cachedData, and init restores them from it. onVisibilityChange reloads from the server
 * only when no such cache exists.
 */
package com.pelmerio.drawbricks;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import com.pelmerio.bricks3dengine.core.AppUtils;
import com.pelmerio.bricks3dengine.core.ContentValues;
import com.pelmerio.bricks3dengine.widget.ComboBox;
import com.pelmerio.bricks3dengine.widget.ContentDialog;
import com.pelmerio.drawbricks.app.RestClient;
import com.pelmerio.drawbricks.building.CommunityBuildingAdapter;
import com.pelmerio.drawbricks.building.CommunityBuildingDialog;
import com.pelmerio.drawbricks.widget.SearchEditText;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CommunityBuildingsTab extends BuildingsTab implements AdapterView.OnItemClickListener {
    /**
     * One-based page number sent as "page". Clearing loads reset it to 1, tapping the load-more
     * cell raises it, and a failed load-more lowers it again.
     */
    private int currentPage = 1;
    private String currentSearch = "";
    /**
     * Holds a filter ComboBox value, TRENDING, BEST or NEWEST, and is sent as "filter".
     */
    private String currentFilter = "TRENDING";

    private GridView gridView;
    private CommunityBuildingAdapter adapter;

    /**
     * While non-null, it is appended to every list query, and openUserBuildings does nothing.
     */
    protected String idToken = null;
    /**
     * Non-null while the tab shows one user's buildings. It holds "username" for the title and
     * "id", which is sent as "uid", and the filter combo is hidden meanwhile.
     */
    private ContentValues currentUserInfo = null;

    public CommunityBuildingsTab(BuildingsActivity activity) {
        super(activity);
    }

    @Override
    public void init() {
        JSONArray jsonData = null;
        currentSearch = "";

        // Restores what onFinish saved. If the saved item JSON fails to parse, the adapter starts
        // with no data.
        if (activity.cachedData != null) {
            currentPage = activity.cachedData.getInt("page");
            currentFilter = activity.cachedData.getString("filter");
            if (activity.cachedData.containsKey("userInfo")) {
                currentUserInfo = new ContentValues().fromString(activity.cachedData.getString("userInfo"));
                updateUserBuildingsView(false);
            }
            try {
                jsonData = new JSONArray(activity.cachedData.getString("data"));
            } catch (JSONException e) {
                jsonData = null;
            }
        }

        adapter = new CommunityBuildingAdapter(activity, jsonData);
        gridView = activity.findViewById(R.id.GVCommunityBuildings);
        gridView.setOnItemClickListener(this);
        gridView.setAdapter(adapter);
        // Restored only after the adapter is set, so the saved scroll position applies to the
        // restored items.
        if (activity.cachedData != null)
            gridView.onRestoreInstanceState(activity.cachedData.getParcelable("gridViewState"));

        SearchEditText searchEditText = activity.findViewById(R.id.SearchEditText);
        // Each new search starts again from page 1 with the list emptied.
        searchEditText.setSearchCallback(search -> {
            currentSearch = search;
            loadBuildings(true);
            return true;
        });

        createCBFilter();
    }

    private void clearSearch() {
        SearchEditText searchEditText = activity.findViewById(R.id.SearchEditText);
        searchEditText.setText("");
        currentSearch = "";
    }

    @Override
    public void onVisibilityChange(boolean visible) {
        // With cached data, init has already filled the list, so a server reload and view reset
        // happen only without it.
        if (visible && activity.cachedData == null) {
            clearSearch();
            updateUserBuildingsView(true);
            loadBuildings(true);
        }
    }

    private void createCBFilter() {
        ComboBox cbFilter = activity.findViewById(R.id.CBFilter);
        cbFilter.setItems(new ComboBox.DropdownItem[]{
                new ComboBox.DropdownItem(activity.getString(R.string.trending), "TRENDING"),
                new ComboBox.DropdownItem(activity.getString(R.string.best), "BEST"),
                new ComboBox.DropdownItem(activity.getString(R.string.newest), "NEWEST")

        });
        // Shows the restored filter rather than the first item.
        cbFilter.setSelectedItem(currentFilter);
        cbFilter.setOnItemSelectedListener(dropdownItem -> {
            currentFilter = dropdownItem.value;
            // A filter change drops any search text before reloading from page 1.
            clearSearch();
            loadBuildings(true);
        });
    }

    @Override
    public boolean onBackPressed() {
        // Inside a user's list, back returns to the general list and reports the press as handled.
        // Otherwise it returns false.
        if (currentUserInfo != null) {
            updateUserBuildingsView(true);
            loadBuildings(true);
            return true;
        }
        return false;
    }

    /**
     * Both branches need a user to be set. reset=false shows that user's name and hides the
     * filter, and reset=true restores the title and filter and forgets the user. With no user set,
     * only the search is cleared.
     */
    private void updateUserBuildingsView(boolean reset) {
        clearSearch();

        if (!reset && currentUserInfo != null) {
            String username = currentUserInfo.getString("username");
            TextView tvTitle = activity.findViewById(R.id.TVTitleBar1);
            tvTitle.setText(username);
            activity.findViewById(R.id.CBFilter).setVisibility(View.GONE);
        } else if (reset && currentUserInfo != null) {
            TextView tvTitle = activity.findViewById(R.id.TVTitleBar1);
            tvTitle.setText(R.string.buildings);
            activity.findViewById(R.id.CBFilter).setVisibility(View.VISIBLE);
            currentUserInfo = null;
        }
    }

    public void openUserBuildings(String username, String uid) {
        if (idToken != null)
            return;

        // Opening the user already shown, with the same id, neither reloads nor clears anything.
        if (currentUserInfo == null || !currentUserInfo.getString("id").equals(uid)) {
            currentUserInfo = new ContentValues();
            currentUserInfo.put("username", username);
            currentUserInfo.put("id", uid);
            updateUserBuildingsView(false);
            loadBuildings(true);
        }
    }

    public void loadBuildings(boolean clearItems) {
        // A clearing load starts over at page 1 with an empty adapter. Otherwise results are
        // appended after the existing items.
        if (clearItems) {
            currentPage = 1;
            adapter.clear();
        }

        activity.simplePreloaderDialog.show();

        View llWarning = activity.findViewById(R.id.LLWarning);
        TextView tvWarning = activity.findViewById(R.id.TVWarning);
        // Resets the notice text to the generic error each time. Only an empty successful result
        // swaps it for no_item_found.
        tvWarning.setText(R.string.something_went_wrong);
        llWarning.setVisibility(View.GONE);

        // For example, page 2 with filter BEST gives "&page=2&filter=BEST&appvs=" followed by the
        // app version code.
        String params = "&page=" + currentPage + "&filter=" + currentFilter;
        params += "&appvs=" + AppUtils.getVersionCode(activity);

        if (idToken != null)
            params += "&id_token=" + idToken;
        if (currentUserInfo != null)
            params += "&uid=" + currentUserInfo.getString("id");

        // The search goes as a request parameter, encoded after the client has decoded and
        // re-encoded the URL, which would turn an encoded "&", "#" or "+" back into a separator.
        RequestParams query = new RequestParams();
        // An empty search sends no "s" parameter at all.
        if (!currentSearch.isEmpty())
            query.put("s", currentSearch);

        RestClient.get("load_buildings.php?" + params, query, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {
                    // A code of 0 marks success. Any other code takes the same path as a network
                    // failure.
                    if (response.getInt("code") == 0) {
                        boolean hasMoreItems = response.getBoolean("has_more_items");
                        JSONArray jsonData = response.getJSONArray("data");
                        if (hasMoreItems) jsonData.put(null);
                        adapter.appendItems(jsonData);
                        // Checked after appending, so the notice appears only when nothing at all
                        // is held.
                        if (adapter.isEmpty()) {
                            tvWarning.setText(R.string.no_item_found);
                            llWarning.setVisibility(View.VISIBLE);
                        }
                        activity.simplePreloaderDialog.close();
                    } else {
                        onLoadFailed();
                    }
                } catch (JSONException e) {
                    // A malformed response counts as a failed load.
                    e.printStackTrace();
                    onLoadFailed();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                onLoadFailed();
            }

            /**
             * A failed "load more" takes back the page that onItemClick counted, so tapping the
             * load-more cell again asks for the same page.
             */
            private void onLoadFailed() {
                if (!clearItems) currentPage--;
                // Shows the generic error text that was set when the load started.
                llWarning.setVisibility(View.VISIBLE);
                activity.simplePreloaderDialog.close();
            }
        });
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        JSONObject buildingData = adapter.getItem(i);
        if (buildingData == null) {
            // For example, after page 1 arrives with has_more_items, a tap on the trailing cell
            // requests page 2 and appends it without clearing.
            currentPage ++;
            loadBuildings(false);
        } else {
            new CommunityBuildingDialog(activity, buildingData).show();
        }
    }

    public String getIdToken() {
        return idToken;
    }

    public CommunityBuildingAdapter getAdapter() {
        return adapter;
    }

    @Override
    public void onFinish(BuildingsTab sender) {
        // Only saves when this tab is the one finishing.
        if (sender != this)
            return;
        JSONArray jsonData = adapter.getData();
        // With no items, activity.cachedData is left as it was.
        if (jsonData.length() > 0) {
            Bundle data = new Bundle();
            data.putInt("page", currentPage);
            data.putParcelable("gridViewState", gridView.onSaveInstanceState());
            data.putString("data", jsonData.toString());
            data.putString("filter", currentFilter);
            if (currentUserInfo != null)
                data.putString("userInfo", currentUserInfo.toString());
            activity.cachedData = data;
        }
    }

    /**
     * Fetches a single building by id and opens its detail dialog. A non-zero code, malformed JSON
     * and a network failure each show an alert, and the preloader is closed on each of these
     * paths.
     */
    public void showBuildingDialog(String buildingId) {
        activity.simplePreloaderDialog.show();
        RestClient.get("load_building.php?id=" + buildingId, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {
                    if (response.getInt("code") == 0) {
                        JSONObject buildingData = response.getJSONObject("data");
                        new CommunityBuildingDialog(activity, buildingData).show();
                    } else {
                        ContentDialog.show(activity, ContentDialog.Type.ALERT, activity.getString(R.string.something_went_wrong));
                    }
                    activity.simplePreloaderDialog.close();
                } catch (JSONException e) {
                    e.printStackTrace();
                    ContentDialog.show(activity, ContentDialog.Type.ALERT, activity.getString(R.string.something_went_wrong));
                    activity.simplePreloaderDialog.close();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                ContentDialog.show(activity, ContentDialog.Type.ALERT, activity.getString(R.string.something_went_wrong));
                activity.simplePreloaderDialog.close();
            }
        });
    }
}
