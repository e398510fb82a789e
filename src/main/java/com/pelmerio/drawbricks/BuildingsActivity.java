/*
 * Hosts a tabbed 3D screen. onCreate reads purchase flags and cached data from the launching
 * intent, sets up the GL view with a repeating animated brick background, shows either an ad or
 * the tab bar, and picks a starting tab. The first surface callback builds the camera and lights,
 * after which touches and per-frame updates go to whichever BuildingsTab is current. setCurrentTab
 * initializes tabs on first use and swaps the views tagged "tab-N" in the frame and the bar. On
 * finish every tab gets onFinish, and cachedData goes back to the caller in the result intent.
 */
package com.pelmerio.drawbricks;

import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelmerio.bricks3dengine.GLView;
import com.pelmerio.bricks3dengine.camera.PerspectiveCamera;
import com.pelmerio.bricks3dengine.core.AppUtils;
import com.pelmerio.bricks3dengine.core.Clock;
import com.pelmerio.bricks3dengine.core.Viewport;
import com.pelmerio.bricks3dengine.renderer.GLRenderer;
import com.pelmerio.bricks3dengine.scene.Scene;
import com.pelmerio.bricks3dengine.scene.TextureBackground;
import com.pelmerio.bricks3dengine.texture.Texture;
import com.pelmerio.bricks3dengine.texture.WrapMode;
import com.pelmerio.drawbricks.app.SceneUtils;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

public class BuildingsActivity extends BaseActivity implements View.OnTouchListener, GLRenderer.OnSurfaceChangedListener, GLRenderer.OnDrawFrameListener {
    /**
     * Sent back to the caller by finish, carrying the cached_data extra.
     */
    public final Intent result = new Intent("NONE");
    /**
     * Set by the first onSurfaceChanged once the camera and lights exist; touch forwarding and
     * camera resizing wait on it.
     */
    protected boolean initialized = false;
    protected boolean noAdsPurchased = false;
    protected boolean premiumPack1Purchased = false;
    protected boolean premiumPack2Purchased = false;
    protected Bundle cachedData;
    protected Scene scene;
    protected PerspectiveCamera camera;
    /**
     * Order matters: index 0 is the general tab and 1 the community tab, matching the "tab-N" view
     * tags and the casts in the two getters.
     */
    private final BuildingsTab[] tabs = new BuildingsTab[]{new GeneralBuildingsTab(BuildingsActivity.this),
            new CommunityBuildingsTab(BuildingsActivity.this)};
    private BuildingsTab currentTab;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.buildings_activity);

        // Paired with the unregister call in onDestroy under the same "LOGIN" key.
        AppUtils.registerActivityResultLaunchers(this, "LOGIN");

        // READING PARAMETERS SENT BY THE CALLING ACTIVITY
        Intent data = getIntent();
        noAdsPurchased = data.getBooleanExtra("no_ads_purchased", false);
        premiumPack1Purchased = data.getBooleanExtra("premium_pack1_purchased", false);
        premiumPack2Purchased = data.getBooleanExtra("premium_pack2_purchased", false);
        cachedData = data.getBundleExtra("cached_data");

        // SETTING UP THE GLVIEW
        glView = findViewById(R.id.GLView);
        glView.setAntialias(true);
        glView.setAntialiasSamples(2);
        // PREPARING THE RENDERER AND THE SCENE
        renderer = glView.getRenderer();
        renderer.setClearColor(0xFFFFFFFF);
        scene = renderer.getScene();
        // BACKGROUND
        Texture bgTexture = new Texture(this, R.drawable.brick_background);
        bgTexture.setWrapMode(WrapMode.REPEAT);
        bgTexture.scale.set(12.0f);
        TextureBackground background = new TextureBackground(bgTexture);
        background.setAnimate(true);
        scene.setBackground(background);
        // SETTING UP THE LISTENERS
        glView.setOnTouchListener(this);
        renderer.setOnDrawFrameListener(this);
        renderer.setOnSurfaceChangedListener(this);
        // INITIALIZING THE SURFACE VIEW
        glView.init();

        // AD
        boolean manyPurchaseAdded = noAdsPurchased || premiumPack1Purchased || premiumPack2Purchased;
        // With no purchase, the ad container is shown and an ad is loaded; with any purchase, the
        // tab bar is shown instead.
        if (!manyPurchaseAdded) {
            View adContainer = findViewById(R.id.LLAdContainer);
            adContainer.setVisibility(View.VISIBLE);
            AdView adView = findViewById(R.id.AdView);
            AdRequest adRequest = new AdRequest.Builder().build();
            adView.loadAd(adRequest);
        } else {
            findViewById(R.id.LLTabBar).setVisibility(View.VISIBLE);
        }

        // Uploaded-buildings mode needs both a purchase and the caller's flag; it locks the screen
        // to the community tab (index 1), hides the tab bar and gives that tab the caller's id
        // token.
        boolean uploadedBuildings = (manyPurchaseAdded && data.getBooleanExtra("uploaded_buildings", false));
        setupTabs();
        if (uploadedBuildings) {
            TextView titleBar1 = findViewById(R.id.TVTitleBar1);
            titleBar1.setText(R.string.uploaded_buildings);
            findViewById(R.id.LLTabBar).setVisibility(View.GONE);
            getCommunityBuildingsTab().idToken = data.getStringExtra("id_token");
            setCurrentTab(1);
        } else {
            // A non-null cached bundle from the caller reopens the community tab; otherwise the
            // general tab is shown.
            setCurrentTab(cachedData != null ? 1 : 0);
        }
        // cachedData is non-null only during the setCurrentTab call above, so only the tab
        // initialized there can see the caller's bundle.
        cachedData = null;
    }

    private void setupTabs() {
        LinearLayout tabBar = findViewById(R.id.LLTabBar);
        for (int i = 0; i < tabBar.getChildCount(); i++) {
            View child = tabBar.getChildAt(i);
            Object tag = child.getTag();
            if (tag != null && tag.toString().startsWith("tab")) {
                // A tag such as "tab-1" becomes "1" once "tab-" is removed, so clicking that child
                // selects tabs[1].
                final int index = Integer.parseInt(tag.toString().replace("tab-", ""));
                child.setOnClickListener((v) -> setCurrentTab(index));
            }
        }
    }

    /**
     * Triggered when the user touches the screen surface.
     *
     * @param v     The view where the touch is.
     * @param event The parameters of the motion.
     * @return Returns True to indicate that the listener has consumed the move event.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Touches that arrive before the camera exists are dropped, but true is still returned, so
        // the event counts as consumed.
        if (initialized) {
            currentTab.onTouchEvent(event);
        }
        return true;
    }

    /**
     * Triggered when the surface view changes its dimensions.
     *
     * @param viewport The new viewport of the renderer.
     */
    @Override
    public void onSurfaceChanged(Viewport viewport) {
        if (initialized) {
            camera.setAspect(viewport.aspect());
            camera.updateProjectionMatrix();
        } else {
            // The first call builds the camera from the surface's aspect ratio, adds lights and
            // sets initialized; later calls only refresh aspect and projection.
            camera = new PerspectiveCamera(45, viewport.aspect(), 1, 10000);
            // CREATE LIGHTS
            SceneUtils.createLights(scene);
            // ASSIGNING CAMERA
            renderer.setCamera(camera);
            // SETTING INITIALIZED STATE
            initialized = true;
        }
    }

    @Override
    protected void onDestroy() {
        AppUtils.unregisterActivityResultLaunchers(this, "LOGIN");
        super.onDestroy();
    }

    /**
     * This method is called before drawing each frame.
     *
     * @param clock The service for controlling the time.
     */
    @Override
    public void onDrawFrame(Clock clock) {
        // Checks the tab's own flag, which setCurrentTab sets after init(), so no update reaches a
        // tab before it is initialized.
        if (currentTab.initialized) {
            currentTab.update(clock.getDeltaTime());
        }
    }

    public void onBTBackClick(View v) {
        // A tab returns true when it handled back itself; the base BuildingsTab returns false,
        // which closes the activity.
        if (!currentTab.onBackPressed()) {
            finish();
        }
    }

    @Override
    public void finish() {
        // Cleared first so the result carries only what the tabs' onFinish calls leave in
        // cachedData; if no tab sets it, the extra is null.
        cachedData = null;
        for (BuildingsTab tab : tabs) {
            tab.onFinish(currentTab);
        }
        result.putExtra("cached_data", cachedData);
        setResult(RESULT_OK, result);
        super.finish();
    }

    public void setCurrentTab(int index) {
        BuildingsTab previousTab = currentTab;
        // Reselecting the current tab does nothing; an index other than 0 or 1 throws
        // ArrayIndexOutOfBoundsException.
        if (previousTab != tabs[index]) {
            currentTab = tabs[index];
            // Each tab's init runs once, on its first selection.
            if (!currentTab.initialized) {
                currentTab.init();
                currentTab.initialized = true;
            }

            // previousTab is null only on the first call, made from onCreate.
            if (previousTab != null) {
                previousTab.onVisibilityChange(false);
            }
            currentTab.onVisibilityChange(true);

            LinearLayout tabFrame = findViewById(R.id.LLTabFrame);
            for (int i = 0; i < tabFrame.getChildCount(); i++) {
                View child = tabFrame.getChildAt(i);
                Object tag = child.getTag();
                if (tag != null && tag.toString().startsWith("tab")) {
                    // Only the frame child whose tag number equals index stays visible; for
                    // example, index 1 shows "tab-1" and hides "tab-0".
                    child.setVisibility(Integer.parseInt(tag.toString().replace("tab-", "")) == index ? View.VISIBLE : View.GONE);
                }
            }

            LinearLayout tabBar = findViewById(R.id.LLTabBar);
            for (int i = 0; i < tabBar.getChildCount(); i++) {
                View child = tabBar.getChildAt(i);
                Object tag = child.getTag();
                if (tag != null && tag.toString().startsWith("tab")) {
                    // The selected tab button gets the 0xCCB7B7B7 background and the others get 0,
                    // which is fully transparent.
                    child.setBackgroundColor(Integer.parseInt(tag.toString().replace("tab-", "")) != index ? 0 : 0xCCB7B7B7);
                }
            }
        }
    }

    public GeneralBuildingsTab getGeneralBuildingsTab() {
        return (GeneralBuildingsTab) tabs[0];
    }

    public CommunityBuildingsTab getCommunityBuildingsTab() {
        return (CommunityBuildingsTab) tabs[1];
    }
}
