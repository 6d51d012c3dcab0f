/*
 * Shows a web page in CBHelpViewActivity's web view, taken either from a serialized CBELWeb node
 * or from a plain URL in the intent. The page source is held as a MapLocator in source. openPage
 * decides whether a download is needed by checking whether the locator's local path exists, and
 * getPageUrl and getPageContent answer the base class from that choice. selectPage swaps in the
 * node's URL for the current orientation and reloads when it differs. startFrom marks a top-menu
 * launch, which hides the action bar, renders in software and may lock portrait.
 */
package com.daltalio.android;

import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;

import com.daltalio.android.data.MapLocator;
import com.daltalio.android.data.xml.CBELWeb;
import com.daltalio.android.util.AppUtils;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;

public class CBWebViewActivity extends CBHelpViewActivity {
    /**
     * Set only by loadNode. For URL launches it stays null, so selectPage never changes the page.
     */
    protected CBELWeb node = null;
    protected MapLocator source = null;
    /**
     * True when no file exists at the locator's path. It picks the URL form used in getPageUrl and
     * makes getPageContent return null.
     */
    protected boolean needsDownload = false;
    /**
     * Keyed by source.toString(), and entries are never removed, so each page's file text is read
     * from disk at most once per activity.
     */
    HashMap<String, String> contentCache = new HashMap<String, String>();
    public boolean startFrom = false;

    @Override
    public void loadFromIntent() {
        if(getIntent().hasExtra("node")) {
            loadNode((CBELWeb)getIntent().getSerializableExtra("node"));
        } else if(getIntent().hasExtra("url")) {
            openPage(getIntent().getExtras().getString("url"), null);
        }

        // This must come after the page is opened, because openPage resets startFrom to false and
        // would otherwise undo the extra.
        if(getIntent().hasExtra("startFrom"))
            startFrom = getIntent().getExtras().getBoolean("startFrom");
    }

    public void loadNode(CBELWeb node) {
        this.node = node;
        openPage(node.getPortraitUrl(), null);
    }

    /**
     * True sets the window's hardware-acceleration flag; false moves only the web view onto a
     * software layer.
     */
    protected void setHardwareAcceleration(boolean val)
    {
        if(val)
        {
            getWindow().setFlags(
                    WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
                    WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
        }
        else
        {
            // setLayerType is looked up reflectively; a missing method is ignored
            try {
                Method method = webView.getClass().getMethod("setLayerType", int.class, Paint.class);
                method.invoke(webView, View.LAYER_TYPE_SOFTWARE, null);
            } catch(NoSuchMethodException e) {
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected boolean selectPage(int orientation) {
        boolean fixedPortrait = AppUtils.isSmallScreen() || startFrom;
        String alt = null;
        if(node != null)
        {
            // The node's URL for the given orientation, which may be null.
            alt = node.resolveUrl(orientation);
        }
        // The page is replaced and reloaded only when the node offers a URL that differs, ignoring
        // case, from the current one; otherwise it returns at once. source must already have been
        // set by openPage.
        if(alt != null && !source.getUrlString(false).equalsIgnoreCase(alt))
        {
            source = new MapLocator();
            source.setUrl(alt);
        }
        else
        {
            return true;
        }

        reloadPage();
        return true;
    }
    public void openPage(String url, String title)
    {
        source = new MapLocator();
        if(url.startsWith("file://"))
            source.setLocalUrl(url);
        else
            source.setUrl(url);

        // title may be null; it is stored for the base class to use.
        pageTitle = title;

        // For example, a remote URL with no local copy at source.getPath() gives needsDownload =
        // true.
        if((new File(source.getPath())).exists()) {
            needsDownload = false;
        } else {
            needsDownload = true;
        }
        startFrom = false;
    }
    @Override
    protected String getPageUrl() {
        // Computed from the current source only while pageUrl is null, then reused.
        if(pageUrl == null) {
            pageUrl = (needsDownload)?source.toString():source.getUriString();
        }
        return pageUrl;
    }

    @Override
    protected String getPageContent() {
        // When a download is needed, no local text is supplied.
        if(needsDownload)
            return null;
        if(!contentCache.containsKey(source.toString())) {
            // The file is read through AppUtils.readFileText only on the first request for this
            // locator.
            contentCache.put(source.toString(), AppUtils.readFileText(source.getPath()));
        }
        return contentCache.get(source.toString());
    }

    @Override
    protected String getSubtitle() {
        return "";
    }

    @Override
    protected void trackPage() {
        pageName = "Web#" + getPageName();
        super.trackPage();
    }

    String getPageName() {
        // Returns "TOPMENU" for top-menu launches and a full "http…" URL unchanged. Otherwise it
        // returns the last path segment, e.g. "/d/x/page.html" gives "page.html"; with no slash,
        // or a slash only at index 0, the whole string is kept.
        if(startFrom) return "TOPMENU";

        if(needsDownload){
            if(getPageUrl().startsWith("http"))
                return getPageUrl();
            int last = getPageUrl().lastIndexOf('/');
            if(last > 0)
                return getPageUrl().substring(last + 1);
            return getPageUrl();
        }
        else {
            int last = source.getPath().lastIndexOf('/');
            if(last > 0)
                return source.getPath().substring(last + 1);
            return source.getPath();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // The orientation-specific page is chosen before the base class handles the change.
        selectPage(newConfig.orientation);
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Top-menu launch: software rendering, no action bar, and a transparent background so the
        // window shows through.
        if(startFrom) {
            setHardwareAcceleration(false);
            getActionBar().hide();
            webView.setBackgroundColor(Color.TRANSPARENT);
        }

        // Portrait is locked only for top-menu launches, either on small screens or when the node
        // has no "Android-large" alternative. A null node on a large screen is not locked.
        if((AppUtils.isSmallScreen() || (node!=null && !node.hasAlternatives("Android-large")))
                && startFrom) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        // Picks the page that matches the orientation the activity starts in.
        selectPage(getResources().getConfiguration().orientation);
    }
}
