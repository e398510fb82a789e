/*
 * Shows one community building described by a JSON object: it fills in the name, author, piece
 * count, an optional predecessor link, the like count and the image, and it wires up the buttons.
 * Liking runs through login and then a POST to like_building.php. On code 0 the reply's liked flag
 * and upvote count update the liked set kept in the default SharedPreferences, the data object
 * itself and the tab's list adapter. The menu offers share and report, plus remove when the tab
 * holds an id token; remove asks for confirmation, posts to remove_building.php and reloads the
 * tab. Confirm puts a download action and a .brk URL into the activity's result, then finishes the
 * activity.
 */
package com.pelmerio.drawbricks.building;

import android.content.SharedPreferences;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListPopupWindow;
import android.widget.TextView;

import androidx.collection.ArraySet;
import androidx.core.app.ShareCompat;
import androidx.preference.PreferenceManager;

import com.pelmerio.bricks3dengine.core.AppUtils;
import com.pelmerio.bricks3dengine.core.UnitUtils;
import com.pelmerio.bricks3dengine.widget.ContentDialog;
import com.pelmerio.bricks3dengine.widget.MenuAdapter;
import com.pelmerio.drawbricks.BuildingsActivity;
import com.pelmerio.drawbricks.CommunityBuildingsTab;
import com.pelmerio.drawbricks.R;
import com.pelmerio.drawbricks.app.LoginManager;
import com.pelmerio.drawbricks.app.RestClient;
import com.pelmerio.drawbricks.contentdialog.CustomContentDialog;
import com.pelmerio.drawbricks.contentdialog.ReportBuildingDialog;
import com.pelmerio.drawbricks.widget.BuildingImageView;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class CommunityBuildingDialog extends CustomContentDialog {

    private final BuildingsActivity activity;
    /**
     * Changed in place when a like succeeds ("upvotes" is overwritten), and updateLikeButton reads
     * the count back from here.
     */
    private final JSONObject data;

    public CommunityBuildingDialog(BuildingsActivity activity, JSONObject data) {
        super(activity, R.layout.community_building_dialog);
        this.activity = activity;
        this.data = data;
    }

    @Override
    public void create() {
        // Every getString/getJSONObject below throws if its key is missing, which stops setup at
        // that point; views and listeners after it stay unset and no error is shown.
        try {
            CommunityBuildingsTab communityBuildingsTab = activity.getCommunityBuildingsTab();
            String username = data.getString("username");

            // Name
            ((TextView) findViewById(R.id.TVName)).setText(data.getString("name"));

            // Username
            ((TextView) findViewById(R.id.TVUsername)).setText(username);

            // Piece count
            ((TextView) findViewById(R.id.TVPieceCount)).setText(data.getString("piece_count") +
                    " " +
                    activity.getString(R.string.pieces));

            // Predecessor info
            LinearLayout llPredecessorInfo = findViewById(R.id.LLPredecessorInfo);
            // Hidden first, so the row appears only when the JSON carries a "predecessor" object.
            llPredecessorInfo.setVisibility(View.GONE);
            if (data.has("predecessor")) {
                llPredecessorInfo.setVisibility(View.VISIBLE);
                JSONObject predecessorData = data.getJSONObject("predecessor");
                // For a predecessor named Tower by user1, the label reads " Tower (user1)", with a
                // leading space.
                String predecessorText = " " + predecessorData.getString("name") +
                        " (" +
                        predecessorData.getString("username") +
                        ")";
                TextView predecessorTextView = llPredecessorInfo.findViewById(R.id.TVPredecessor);
                predecessorTextView.setText(predecessorText);
                predecessorTextView.setOnClickListener(v -> {
                    // This dialog closes before the tab opens the predecessor's own dialog, so the
                    // two never stack.
                    dismiss();
                    try {
                        communityBuildingsTab.showBuildingDialog(predecessorData.getString("id"));
                    } catch (JSONException ignored) {
                    }
                });
            }

            // Like button
            updateLikeButton();

            final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity);
            // Android does not allow changes to the set returned by getStringSet, so the like
            // handler builds a copy before writing it back.
            final Set<String> likedSet = preferences.getStringSet("liked_buildings", new ArraySet<>());
            final String userId = data.getString("user_id");
            final String buildingId = data.getString("id");

            findViewById(R.id.LLUsername).setOnClickListener(view -> {
                communityBuildingsTab.openUserBuildings(username, userId);
                dismiss();
            });

            final View btLike = findViewById(R.id.BTLike);
            // The initial selected state comes only from the locally stored liked set, not from
            // the server.
            btLike.setSelected(likedSet.contains(buildingId));
            btLike.setOnClickListener(v -> {
                // The button is disabled until a reply arrives, which blocks double taps from
                // sending two toggle requests; both callbacks enable it again.
                if (!btLike.isEnabled()) {
                    return;
                }
                btLike.setEnabled(false);
                LoginManager.login(activity, true, account -> {
                    RequestParams params = new RequestParams();
                    params.put("id_token", account.getIdToken());
                    params.put("building_id", buildingId);
                    RestClient.post("like_building.php", params, new JsonHttpResponseHandler() {
                        @Override
                        public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                            try {
                                // Only code 0 changes anything; any other code just enables the
                                // button again and closes the preloader.
                                if (response.getInt("code") == 0) {
                                    boolean liked = response.getBoolean("liked");
                                    // Copying the captured set means each success writes a full
                                    // new set; the in-memory likedSet itself never changes.
                                    ArraySet<String> newLikedSet = new ArraySet<>(likedSet);
                                    if (liked) {
                                        newLikedSet.add(buildingId);
                                    } else {
                                        newLikedSet.remove(buildingId);
                                    }
                                    preferences.edit().putStringSet("liked_buildings", newLikedSet).apply();
                                    btLike.setSelected(liked);
                                    // The server's count is stored as a string, because
                                    // updateLikeButton reads it with getString.
                                    data.put("upvotes", response.getString("upvotes"));
                                    updateLikeButton();
                                    // The list behind this dialog is refreshed so it shows the new
                                    // count.
                                    communityBuildingsTab.getAdapter().notifyDataSetChanged();
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            btLike.setEnabled(true);
                            activity.simplePreloaderDialog.close();
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                            btLike.setEnabled(true);
                            activity.simplePreloaderDialog.close();
                        }
                    });
                    return true;
                });
            });

            // Menu
            findViewById(R.id.BTMenu).setOnClickListener(v -> showMenu(v, buildingId));

            // Image
            String imageUrl = RestClient.getBaseUrl() +
                    "buildings/" +
                    data.getString("user_id") +
                    "/" +
                    data.getString("id") +
                    ".webp";
            BuildingImageView imageView = findViewById(R.id.ImageView);
            imageView.setImageUrl(imageUrl);

            // Confirm button
            findViewById(R.id.BTConfirm).setOnClickListener(v -> {
                // The .brk URL uses the same buildings/<user_id>/<id> path as the .webp image
                // above, only with a different extension.
                activity.result.setAction("DOWNLOAD_BUILDING");
                activity.result.putExtra("building_url", RestClient.getBaseUrl() +
                        "buildings/" +
                        userId +
                        "/" +
                        buildingId +
                        ".brk");
                activity.finish();
            });
        } catch (JSONException ignored) {
        }
    }

    private void showMenu(View view, String buildingId) {
        final ListPopupWindow popup = new ListPopupWindow(activity);
        popup.setAnchorView(view);
        popup.setContentWidth((int) UnitUtils.dpToPx(180));

        // Create the menu options
        List<MenuAdapter.MenuItem> items = new ArrayList<>();
        items.add(new MenuAdapter.MenuItem(activity.getString(R.string.share), R.drawable.icon_share));
        items.add(new MenuAdapter.MenuItem(activity.getString(R.string.report), R.drawable.icon_flag));
        // Remove is appended last and only when a token exists, so position 2 in the click handler
        // is reachable only in that case.
        if (activity.getCommunityBuildingsTab().getIdToken() != null) {
            items.add(new MenuAdapter.MenuItem(activity.getString(R.string.remove), R.drawable.icon_clear));
        }
        MenuAdapter adapter = new MenuAdapter(activity, items.toArray(new MenuAdapter.MenuItem[0]));
        // The shared link uses the singular "building/" path with the id, unlike the "buildings/"
        // file paths used for the image and download.
        final String buildingUrl = RestClient.getBaseUrl() + "building/" + buildingId;

        popup.setOnItemClickListener((parent, view1, position, id) -> {
            popup.dismiss();
            // Positions follow the order in which items were added to the list above.
            switch (position) {
                case 0: // Share building
                    new ShareCompat.IntentBuilder(activity)
                            .setType("text/plain")
                            .setChooserTitle(R.string.share_building)
                            .setText(buildingUrl)
                            .startChooser();
                    break;

                case 1: // Report
                    (new ReportBuildingDialog(activity, buildingId)).show();
                    break;

                case 2: // Remove building
                    // This dialog is closed before the confirm dialog opens; removal runs only if
                    // the confirm callback fires.
                    dismiss();
                    ContentDialog.show(activity, ContentDialog.Type.CONFIRM,
                            R.string.do_you_want_to_erase_the_building,
                            responseText -> {
                                removeBuilding(buildingId);
                                return true;
                            });
                    break;
            }
        });

        popup.setAdapter(adapter);
        popup.show();
    }

    private void updateLikeButton() {
        // For upvotes "12" the label becomes the like string, a space, then "12"; a missing key
        // only logs the exception and leaves the old text.
        try {
            ((TextView) findViewById(R.id.TVUpvote)).setText(activity.getString(R.string.like) +
                    " " +
                    data.getString("upvotes"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void removeBuilding(String buildingId) {
        String idToken = activity.getCommunityBuildingsTab().getIdToken();
        // Without a token nothing is sent and nothing is shown, which matches the menu hiding this
        // option in that case.
        if (idToken == null) {
            return;
        }

        RequestParams params = new RequestParams();
        params.put("id_token", idToken);
        params.put("building_id", buildingId);

        // The preloader opened here is closed in both the success and the failure callbacks.
        activity.simplePreloaderDialog.show();
        RestClient.post("remove_building.php", params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {
                    if (response.getInt("code") == 0) {
                        AppUtils.showToast(activity, R.string.your_building_has_been_successfully_removed);
                        // The tab reloads its list so the removed building drops out of it.
                        activity.getCommunityBuildingsTab().loadBuildings(true);
                    } else {
                        ContentDialog.show(activity, ContentDialog.Type.ALERT,
                                activity.getString(R.string.something_went_wrong));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                activity.simplePreloaderDialog.close();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                ContentDialog.show(activity, ContentDialog.Type.ALERT,
                        activity.getString(R.string.something_went_wrong));
                activity.simplePreloaderDialog.close();
            }
        });
    }
}
