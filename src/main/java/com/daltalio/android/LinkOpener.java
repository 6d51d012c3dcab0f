/*
 * Routes app links to screens and handles commands coming from web-view URLs. open() parses a
 * link, builds a MapLocator for it, matches its full and base URL against the app's system tags,
 * then starts the matching info, help, legal, list, video or web view, hands the link to a matched
 * list item, or sends it to an external browser. handle() passes a web-view URL in turn to the
 * audio player, the share handler and the analytics handler. As a one-constant enum it keeps the
 * player and the cached internal scheme for every caller.
 */
package com.daltalio.android;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.util.Log;
import android.webkit.WebView;

import com.google.android.gms.analytics.HitBuilders;
import com.daltalio.android.audio.AudioPlayer;
import com.daltalio.android.data.AppEnvironment;
import com.daltalio.android.data.MapLocator;
import com.daltalio.android.data.xml.CBELFolder;
import com.daltalio.android.data.xml.CBELMap;
import com.daltalio.android.data.xml.CBELMeta;
import com.daltalio.android.data.xml.CBELTag;
import com.daltalio.android.data.xml.CBMLSystemtags;
import com.daltalio.android.data.xml.CBNamedElement;
import com.daltalio.android.data.xml.ListItem;
import com.daltalio.android.list.CBListViewActivity;
import com.daltalio.android.util.ActivityLoader;
import com.daltalio.android.util.AppUtils;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public enum LinkOpener {

	/**
	 * The only instance, so eventHandler and internalScheme are shared by all callers.
	 */
	defaultOpener;

	/**
	 * Created on the first handle() call; pause() and resume() do nothing until then.
	 */
	AudioPlayer eventHandler = null;
	/**
	 * Cache for getInternalScheme(); null until the first read.
	 */
	String internalScheme = null;
	
  /**
   * The literal path SysPackage is the one way to reach open()'s direct system-package branch,
   * since daltalio.sysurl links always set sysUrl.
   */
  public void openSystemInfo(Activity activity) {
    open("SysPackage", activity);
  }
  
	
	public int open(final String urlString, Activity activity) {
		int result = 0;
		
		
		
		URI uri = URI.create(urlString);
		String sysUrl =  null;
		Map<String,ArrayList<String>> parameters = null;
		Boolean isSystemPackage = false;
		String requestPath = urlString;
		// A "daltalio.sysurl" link names its target in the host; any query must carry a "target"
		// value, otherwise only sysInfo, help and license are accepted and everything else returns
		// 0.
		if(uri!=null && uri.getScheme()!=null && uri.getScheme().equals("daltalio.sysurl")) {
			sysUrl = uri.getHost();
			parameters = uri.getQuery()!=null ? AppUtils.parseMultiMap(uri.getQuery()) : null;
			if(parameters!=null) {
  			ArrayList<String> targets = parameters.get("target");
  			if(targets==null) {
  			  return result;
  			}
  			// Only the first value counts: target=a&target=b gives the request path a.
  			requestPath = targets.get(0);
			} else if(sysUrl.equals("sysInfo") || sysUrl.equals("help") || sysUrl.equals("license")) {
			  // These three screens need no target; the system package is used as location so the
			  // tag lookup below still runs.
			  requestPath = "SysPackage";
			} else {
			  return result;
			}
			
		}
		
		
		MapLocator locator = null;
		URI requestedUri = null;
		// SysPackage is no URI, so requestedUri stays null here, which later keeps the request in
		// the in-app branch rather than the browser.
		if (requestPath.equals("SysPackage")) {
			locator = new MapLocator();
			locator.loadSystemTags();
			isSystemPackage = true;
		} else {
			requestedUri = URI.create(requestPath);
		}

		if (locator == null) {
			// A path without a scheme, such as Maps/a.pkg, is treated like a file URI; any other
			// scheme gets an internal URI locator.
			if (requestedUri.getScheme() == null
					|| requestedUri.getScheme().equals("file")) {
				locator = new MapLocator();
				locator.setLocalUri(requestedUri);

			} else {
				locator = new MapLocator();
				locator.setUriInternal(requestedUri);
			}
		}

		CBMLSystemtags systemTags = AppEnvironment.DATA.getSystemTags();
		// Reached only when opening the system package directly, not through a daltalio.sysurl link.
		if(isSystemPackage && sysUrl==null) {
			// load root node 	
			final String packageBaseUrl = locator.getBaseUrl(false);
			// Looked up before any startFrom relocation, so the list view gets the tag of the
			// package's own base URL, which may be null.
			CBNamedElement node = systemTags.findFirst(packageBaseUrl);
			
			
			Intent intent = null;
			// For this one fixed root URL no intent is built and control falls through to the tag
			// matching below.
			if(packageBaseUrl.equals("http://maps.example/Root.pkg")) {
			  // no-op
			} else if (systemTags.getMeta("startFrom") != null) {

				// if the app's systemtags define a 'startFrom' meta-node
				// resolve it against the package root uri and continue
				// with the resulting location
				CBELMeta startFrom = systemTags.getMeta("startFrom");
				String value = startFrom.getValue();
				URI rootUri = locator.getUri(false);
				// A relative value resolves against the package URI: a root of a/b/index with
				// value c gives a/b/c. requestPath is updated too, so the video and web view steps
				// see the new target.
				URI targetUri = rootUri.resolve(value);

				locator = new MapLocator();
				locator.setUriInternal(targetUri);
				requestPath = targetUri.toString();
				
			} else {
			  final Class showTarget = ActivityLoader.resolveActivityClass(CBListViewActivity.class.getSimpleName());
				
				intent = new Intent(activity.getApplication(),
						showTarget);
				intent.putExtra("node", node);
			}
			
			if(intent!=null) {
  			activity.startActivity(intent);
  			activity.overridePendingTransition(R.anim.animation_slidein_right, R.anim.animation_slideout_left);
  			return 1;
			}
			
		} else if(sysUrl==null) {
		  // A link whose full URL is itself a systemtags element is relocated through its own
		  // startFrom meta; here requestPath keeps its old value.
		  CBNamedElement tagSpecifiedAsRoot = systemTags.findFirst(locator.getUrlString(false));
		  if(tagSpecifiedAsRoot instanceof CBMLSystemtags) {
		    CBMLSystemtags asTags = (CBMLSystemtags)tagSpecifiedAsRoot;
	        if (asTags.getMeta("startFrom") != null) {
	          // if these systemtags define a 'startFrom' meta-node
	          // resolve it against the package root uri and continue
	          // with the resulting location
	          CBELMeta startFrom = asTags.getMeta("startFrom");
	          String value = startFrom.getValue();
	          URI rootUri = locator.getUri(false);
	          URI targetUri = rootUri.resolve(value);

	          locator = new MapLocator();
	          locator.setUriInternal(targetUri);
	        }
		  }
		  
		}
		
		
		// Full URL first, then base URL, so an exact match wins over a package-level one.
		final String[] urisToCheck = new String[] {
				locator.getUrlString(false),
				locator.getBaseUrl(false) };
		
		// look for items matching this url in the list of system tags
		CBNamedElement existing = null;
		for (String uriToCheck : urisToCheck) {
			existing = systemTags.findFirst(uriToCheck);
			if(existing!=null) {
				break;
			}
		}
		

		// if there is not such item in the internal system tags ,
		// open the url as an external link
		
		Intent intent = null;
		// For daltalio.sysurl links the host picks the screen; other hosts open something only
		// when their target matched a folder tag or map.
		if(sysUrl!=null) {
		  if(sysUrl.equals("sysInfo")) {
		    final Class showTarget = ActivityLoader.resolveActivityClass(ApplicationInfoActivity.class.getSimpleName());
		    intent = new Intent(activity.getApplication(), showTarget);
		  } else if(sysUrl.equals("help")) {
		    final Class showTarget = ActivityLoader.resolveActivityClass(CBHelpViewActivity.class.getSimpleName());
		    intent = new Intent(activity.getApplication(), showTarget);
		    intent.putExtra("identifier", AppEnvironment.DATA.getSystemTags().identifier);
		  } else if(sysUrl.equals("mapStore")) {
		    // noop
		  } else if(sysUrl.equals("license")) {
		    final Class showTarget = ActivityLoader.resolveActivityClass(CBLegalViewActivity.class.getSimpleName());
		    intent = new Intent(activity.getApplication(), showTarget);
		    intent.putExtra("identifier", AppEnvironment.DATA.getSystemTags().identifier);
		  } else if(existing instanceof CBELFolder) {
        if (existing instanceof CBELTag) {
          final Class showTarget = ActivityLoader.resolveActivityClass(CBPackageInfoViewActivity.class.getSimpleName());      
          intent = new Intent(activity.getApplication(), showTarget);
          intent.putExtra("identifier", AppEnvironment.DATA.getSystemTags().identifier);
        } else if (existing instanceof CBELMap) {
          final Class showTarget = ActivityLoader.resolveActivityClass(CBMapInfoViewActivity.class.getSimpleName());
          intent = new Intent(activity.getApplication(), showTarget);
          intent.putExtra("identifier", existing.identifier);
          
        }
		  }
		  
		  // mapStore and unmatched hosts return 0 here.
		  if(intent==null) {
		    return result;
		  }
		  // The slide animation and result 1 are set after the branch chain.
		  activity.startActivity(intent);
          
          
		} else if (CBVideoViewActivity.startVideo(activity, requestPath)) {
		  // call already made to launch activity
		  return 1;
		} else if (existing != null || requestedUri == null || requestedUri.getScheme() == null
				|| requestedUri.getScheme().equals("file")) {
		  
			// Known list items open themselves; their open return value becomes the result
			// directly.
			if (existing instanceof ListItem) {

				// The query is tested on the original link but parsed from requestPath; a category
				// value becomes the map's initialLM.
				if (existing instanceof CBELMap) {
					// check if the original url may have contained
					// parameters and move them to the map item
					if (uri.getQuery() != null) {
						Map<String,String> params = AppUtils.parseQueryParams(requestPath);
						if(params.containsKey("category")) {
							((CBELMap) existing).initialLM = params.get("category");
						}
					}
				}

				// finally open the item
				return ((ListItem) existing).open(activity, null);

			} else if (intent == null) {

				// Local or unmatched file links, and a start page that is no system tag, open in the
				// in-app web view with the raw request path.
				final Class showTarget = ActivityLoader.resolveActivityClass(CBWebViewActivity.class.getSimpleName());
				// intent is only assigned in the sysUrl branch, so it is always null here and
				// every non-list-item match opens in the web view.
				intent = new Intent(activity.getApplication(),
						showTarget);
				intent.putExtra("url", requestPath);

			}

			if (intent != null) {
				// open the url in the web view
				activity.startActivity(intent);
			}

		} else {
			// launch an url in an external browser
			intent = new Intent(Intent.ACTION_VIEW, Uri.parse(requestedUri.toString()));
			// A missing browser is only logged; 0 is returned whether or not the browser started.
			try {
				activity.startActivity(intent);
			} catch (ActivityNotFoundException e) {
				Log.e("error", "ActivityNotFoundException:" + e.getLocalizedMessage());
			}
			return result;
		}
		// Reached from the sysUrl branch and the web view branch, both of which started an
		// activity.
		if (intent != null) {
			activity.overridePendingTransition(R.anim.animation_slidein_right, R.anim.animation_slideout_left);
			result = 1;
		}

		return result;
	}
	
	public void pause() {
	  if(eventHandler!=null) {
	    eventHandler.stopPlayback();
	  }
	}
	
	public void resume() {
	  if(eventHandler!=null) {
	    eventHandler.pausePlayback();
	  }
	}
	
	/**
	 * The first handler that claims the URL stops the chain; a URL no handler claims is ignored.
	 */
	public void handle(final String url, Activity activity, WebView webView) {
	  if(eventHandler==null) {
	    eventHandler = new AudioPlayer();
	  }
	  // see if something is responsible for handling the url
	  if(eventHandler.handleCommand(url)) {
	    // done
	    return;
	  }
	  
	  if(handleShareUrl(url, activity)) {
      // done
      return;
    }
	  
	  if(handleAnalyticsEvent(url, activity)) {
      // done
      return;
    }  
	  
	}
	
	/**
	 * The URL must start with the internal scheme and its segment from AppUtils.extractSegment
	 * must be sendEvent. k1 gives the action and k2 the label, both required; k3 gives the value.
	 * Example: k1=play, k2=intro, k3=5 sends a CUSTOM event with action play, label intro and
	 * value 5; with k3 missing or not an integer the value stays 1.
	 */
	protected boolean handleAnalyticsEvent(final String url,  Activity activity) {
	  final String internalScheme = getInternalScheme();
    // indexOf must be 0, so the scheme has to prefix the URL, not merely appear in it.
    if(url.indexOf(internalScheme)!=0) {
		  return false;
		}
    
    final String trailer = AppUtils.extractSegment(url, internalScheme);
    if(trailer.equals("sendEvent") == false) {
      
      return false;
    }
    Map<String,String> params = AppUtils.parseQueryParams(url);
    if(params==null) {
      return false;
    }
    String action = params.containsKey("k1") ? params.get("k1") : null;
    String label = params.containsKey("k2") ? params.get("k2") : null;
    String valueText = params.containsKey("k3") ? params.get("k3") : "";
    
    if(action==null || label==null) {
      return false;
    }
    
    long value = 1;
    try {
      value =  Integer.parseInt(valueText);
    } catch (NumberFormatException e) {
      
    }
    
    
    // The cast throws ClassCastException unless the application object is a
    // ChizuBurariApplication.
    ChizuBurariApplication app = (ChizuBurariApplication)activity.getApplication();
    app.getTracker().send(new HitBuilders.EventBuilder()
    .setCategory("CUSTOM")
    .setAction(action)
    .setLabel(label)
    .setValue(value)
    .build());
    
    return true;
  }
	
	/** lazy getter */
  public String getInternalScheme() {
    // The string resource CBInternalURLScheme is found by name; when it is absent getIdentifier
    // returns 0 and getString throws, so the fixed default scheme is used. Either value is cached.
    if(internalScheme==null) {
      try {
        internalScheme = AppEnvironment.DATA.getContext().getString(AppEnvironment.DATA.getContext().getResources().getIdentifier("CBInternalURLScheme", "string", AppEnvironment.DATA.getContext().getPackageName()));
      } catch(Exception e) {
        internalScheme = "daltalio.project.internal://";  
      }
    }
    return internalScheme;
  }
  
	/**
	 * Acts only on the sendTweet and sendFacebook segments, and only when message or url is
	 * present. message is passed through URLDecoder as UTF-8. For sendTweet the url is appended
	 * after a space, so message hello with url u shares hello u.
	 */
	protected boolean handleShareUrl(final String url,  Activity activity) {
	  
		if(url.indexOf(getInternalScheme())!=0) {
		  return false;
		}
		
		final String trailer = AppUtils.extractSegment(url, getInternalScheme());
		String desiredApplication = null;
		String text = "";
		String label = "";
		String shareText = "";
		
		Map<String,String> params = AppUtils.parseQueryParams(url);
		
		
		
		text = (params.containsKey("message")) ? params.get("message") : "";
		try {
      text = URLDecoder.decode(text, "utf-8").toString();
    } catch (UnsupportedEncodingException e) {
      
    }
		
		String urlParam  = (params.containsKey("url")) ? params.get("url") : "";
		
		
		
		
		if(trailer.equals("sendTweet")) {
			desiredApplication = "com.twitter.android";
			label = (String) activity.getText(R.string._share_twitter_label_);
			shareText = (String) activity.getText(R.string._share_twitter_desc_);
			text += (urlParam.length()>0) ? " " + urlParam : "";
			urlParam = text;
			
		} else if(trailer.equals("sendFacebook")) {
			
			label = (String) activity.getText(R.string._share_facebook_label_);
			shareText = (String) activity.getText(R.string._share_facebook_desc_);
			desiredApplication = "com.facebook.katana";
		}
		
		if(desiredApplication!=null && (params.containsKey("message") || params.containsKey("url")) ) {
			
			// facebook only receives the url parameter
			this.shareText(desiredApplication, urlParam,label,shareText,activity);
			
			return true;
		}
		
		return false;
	}
	
	
	/**
	 * Starts the first resolved plain-text send activity matching the desired package as an
	 * explicit intent for a result; with no match it opens the store details page for that
	 * package.
	 */
	protected void shareText(final String desiredApplication, final String text, final String label, final String shareText, Activity activity) {

		Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
		shareIntent.setType("text/plain");
		
		shareIntent.putExtra(Intent.EXTRA_TEXT, text);

		// get a list of the applications that can handle the intent we've just
		// built
		List<ResolveInfo> resInfo = activity.getPackageManager().queryIntentActivities(shareIntent, 0);
		
		int appCount = resInfo.size();
		
		for (int i = 0; i < appCount; i++) {

			// a match?
			ResolveInfo activityInfo = resInfo.get(i);
			
			// A substring test on the activity class name, not on its package name.
			if (activityInfo.activityInfo.name.contains(desiredApplication)) {

				// add the missing component parameteres to the intent in order
				// to create an explicit intent
				shareIntent.setComponent(new ComponentName(
						activityInfo.activityInfo.applicationInfo.packageName,
						activityInfo.activityInfo.name));
				
				// and finally start the activity via that explicit intent
				activity.startActivityForResult(shareIntent, 1235321);
				return;
			}

		}

		
		
		// Reached only when no resolved activity matched.
		Uri uri = Uri.parse("market://details?id=" + desiredApplication);
		Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
		activity.startActivity(goToMarket);

	}

}
