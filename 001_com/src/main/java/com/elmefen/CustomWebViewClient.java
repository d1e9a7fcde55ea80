/*
 * Handles each link the ad WebView tries to open. It first fills %25NAME%25 macros with the
 * advertising id, its hashes, a timestamp and an opt-out flag, strips pm command tokens, and then
 * routes the URL by prefix or suffix. Most routes build a fresh AdRoot describing expanded content
 * and pass it to Commons.onAdClick with the dialog listener. Voice, inline video and selfie
 * commands go to the listener set through the setter. Mail links and uncached video start
 * activities directly, and the constructor's AdRoot supplies the third-party prefix and tracker
 * URLs.
 */
package com.elmefen;

import android.content.Context;
import android.content.Intent;
import android.net.MailTo;
import android.net.Uri;
import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.elmefen.AdControl.OnDialogCreateListener;
import com.elmefen.CommonXMLHandler.AdRoot;
import com.elmefen.CommonXMLHandler.AdRoot.ExpendedContent;
import com.elmefen.CommonXMLHandler.AdRoot.Tracker;
import com.elmefen.Commons.Language;

import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CustomWebViewClient extends WebViewClient {
	private OnUnHandlePMCommandListener onUnHandlePMCommandListener = null;
	private AdRoot adItem = new AdRoot();
	private Context context = null;
	private Language language;
	private OnDialogCreateListener onDialogCreateListener;

	public CustomWebViewClient(Context context, Language language,
			AdRoot adItem, OnDialogCreateListener onDialogCreateListener) {
		super();
		this.adItem = adItem;
		this.context = context;
		this.language = language;
		this.onDialogCreateListener = onDialogCreateListener;
		Log.d("CustomWebViewClient", "context: " + context);
	}

	/**
	 * Digests the default-charset bytes of text and writes each byte as two lower-case hex digits,
	 * 32 characters in all; if anything throws, including a null text, the input comes back
	 * unchanged.
	 */
	final String md5Hash(String text) {
		try {
			MessageDigest digest = MessageDigest.getInstance("MD5");
			digest.update(text.getBytes());
			byte messageDigest[] = digest.digest();

			StringBuffer hexString = new StringBuffer();
			for (byte aMessageDigest : messageDigest) {
				hexString.append(String.format("%02x", (0xFF & aMessageDigest)));
			}
			return hexString.toString();
		} catch (Exception ex) {
		}
		return text;
	}

	/**
	 * Adding 0x100 to each unsigned byte always gives a three-digit hex number, and substring(1)
	 * keeps the last two, so byte 0x0A becomes "10a" and then "0a"; the result is 40 characters,
	 * or the input itself if hashing throws.
	 */
	final String sha1Hash(String toHash) {
		String hash = toHash;
		try {
			MessageDigest digest = MessageDigest.getInstance("SHA1");
			byte[] bytes = toHash.getBytes();
			StringBuffer hexString = new StringBuffer();
			digest.update(bytes, 0, bytes.length);
			bytes = digest.digest();
			for (int i = 0; i < bytes.length; i++) {
				hexString.append(Integer.toString((bytes[i] & 0xFF) + 0x100, 16)
						.substring(1));
			}

			hash = hexString.toString();
		} catch (Exception ex) {

		}
		return hash;
	}

	/**
	 * Gives back preCacheURL_ itself, so each caller keeps the URL it passes in.
	 */
	private String updatePreCacheURL(String url, String preCacheURL_) {
		Log.d("CustomWebViewClient", "updatePreCacheURL");
		return preCacheURL_;
	}

	// Replaces %NAME%25 macros in the URL with advertising id values.
	protected String adIDReplacementMacro(Context context_, String url) {
		CommonXMLHandler commonXMLH = new CommonXMLHandler();
		String mADID = commonXMLH.getADID(context_);
		boolean pmOptOut = mADID
				.equals("00000000000000000000000000000000") ? true : false;
		Log.d("macro", "pm opt out: " + pmOptOut);
		// The final copies let the anonymous map initializer below read these values.
		final String adid = mADID;

		// Seconds since the epoch, so 1700000000123 ms becomes "1700000000".
		final long timestamp = System.currentTimeMillis() / 1000;
		final boolean optOutFlag = pmOptOut;
		Map<String, String> pmReplacementMap = new HashMap<String, String>() {
			{
				put("25AID", adid);
				put("25AID_SHA1", sha1Hash(adid));
				put("25AID_MD5", md5Hash(adid));
				put("25TS_CLIENT", String.valueOf(timestamp));
				put("25OPT_OUT", String.valueOf(optOutFlag));
			}
		};
		// If the matcher throws, whatever sb holds so far is returned, possibly an empty string.
		StringBuffer sb = new StringBuffer();
		try {
			// The group takes the "25" and the upper-case name between "%" and the next "%25", so
			// "%25AID%25" looks up "25AID". Names not in the map stay in the URL as written, and
			// appendTail copies the text after the last match.
			Pattern pm_rule_pattern = Pattern.compile("%(25[A-Z0-9_]+)%25");
			Matcher pm_matcher = pm_rule_pattern.matcher(url);
			while (pm_matcher.find()) {
				Log.d("macro", "pm found: " + pm_matcher.group(1));
				String matched = pmReplacementMap.get(pm_matcher.group(1));
				if (matched != null) {
					// appendReplacement treats "$" and "\" in the value as special; the hex, digit
					// and true/false values here contain neither.
					pm_matcher.appendReplacement(sb, matched);
				}
			}
			pm_matcher.appendTail(sb);
		} catch (Exception ex) {
		}
		return sb.toString();
	}

	public void setOnUnHandlePMCommandListener(
			OnUnHandlePMCommandListener onUnHandlePMCommandListener) {
		this.onUnHandlePMCommandListener = onUnHandlePMCommandListener;
	}

	/**
	 * Returning true stops the WebView from loading the URL itself; false lets it load normally.
	 */
	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		Log.d("CustomWebViewClient", "shouldOverrideUrlLoading");
		// Without a configured third-party URL, the prefix test later matches only URLs beginning
		// with "NA".
		String pm_check_url = "NA";
		boolean foundPMRule = false;
		// Macros are filled before any prefix test, so routing sees the substituted URL.
		url = adIDReplacementMacro(context, url);

		if (adItem.tracker.thirdparty_url != null
				&& !adItem.tracker.thirdparty_url.equals("")) {
			pm_check_url = adItem.tracker.thirdparty_url;
		}
		Config.LogDebug("CustomWebViewClient", "shouldOverrideUrlLoading: "
				+ url);

		// A new AdRoot with its own tracker and content keeps the shared adItem unchanged by this
		// click.
		AdRoot newADItem = new AdRoot();
		newADItem.tracker = new Tracker();
		newADItem.expended_content = new ExpendedContent();

		if (!url.startsWith("pm")) {
			if (url.startsWith(pm_check_url)) {

			}
		}

		int pm_activity = 0;
		// Produces a 14-digit stamp running from year to seconds.
		SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmss");
		if (url.matches("(.*)(pmactlog)(\\d+)(:)(.*)")) {

			pm_activity = Integer.parseInt(url.replaceAll(
					"(.*)(pmactlog)(\\d+)(:)(.*)", "$3"));
			newADItem.tracker.click_tracker_url = adItem.tracker.activity_tracker_url
					+ pm_activity + "/" + formatter.format(new Date());
			// Removes every activity token, not just the one whose number was read.
			url = url.replaceAll("(pmactlog)(\\d+)(:)", "");
			foundPMRule = true;
		}

		if (url.indexOf("pmclicktrack:") > -1) {

			if (newADItem.tracker.click_tracker_url != null) {
				Commons.logAdEvent(adItem.tracker.click_tracker_url,
						"Click Tracker");
			} else {
				newADItem.tracker.click_tracker_url = adItem.tracker.click_tracker_url;
			}

			// Every occurrence of the token is removed, and the rule flag later decides whether
			// the cleaned URL is loaded here.
			url = url.replaceAll("pmclicktrack:", "");
			foundPMRule = true;
		}

		// The app-store token is dropped without setting the rule flag.
		url = url.replaceAll("pmappstore:", "");
		// This prefix is tested first, so a URL under it opens internally even if it ends in
		// ".mp3" or ".mp4".
		if (url.startsWith(pm_check_url)) {

			newADItem.expended_content.expended_content_type = "internal";
			newADItem.expended_content.expended_content_url = url;

			newADItem.tracker.click_tracker_url = "";
			if (onDialogCreateListener != null) {
				Commons.onAdClick(context.getApplicationContext(), newADItem,
						language, null, onDialogCreateListener);
			}
		} else if (url.startsWith("pmvoiceclick:")) {
			if (onUnHandlePMCommandListener != null) {
				onUnHandlePMCommandListener.onUnHandlePMCommand(url, language);
			}
		} else if (url.startsWith("pminlinevideo:")) {
			if (onUnHandlePMCommandListener != null) {
				onUnHandlePMCommandListener.onUnHandlePMCommand(url, language);
			}
		} else if (url.startsWith("pmselfie:")) {
			if (onUnHandlePMCommandListener != null) {
				onUnHandlePMCommandListener.onUnHandlePMCommand(url, language);
			}
		} else if (url.startsWith("pmpopinternal:")){

			// This route passes the original context rather than the application context.
			url = url.replaceAll("pmpopinternal:", "");

			newADItem.expended_content.expended_content_type = "internal";
			newADItem.expended_content.expended_content_url = updatePreCacheURL(
					view.getUrl(), url);
			if (onDialogCreateListener != null) {
				Commons.onAdClick(context, newADItem, language, null,
						onDialogCreateListener);
			}
		} else if (url.startsWith("market://") || url.startsWith("pmpopexternal:")) {
			
			url = url.replaceAll("pmpopexternal:", "");
			
			newADItem.expended_content.expended_content_type = "external";
			newADItem.expended_content.expended_content_url = updatePreCacheURL(
					view.getUrl(), url);
			if (onDialogCreateListener != null) {
				Commons.onAdClick(context.getApplicationContext(), newADItem,
						language, null, onDialogCreateListener);
			}
		} else if (url.startsWith("pmcall:") || url.startsWith("tel:")) {
			newADItem.expended_content.expended_content_type = "phonelink";
			newADItem.expended_content.expended_content_url = url.replaceAll(
					"pmcall:", "");
			newADItem.expended_content.expended_content_url = (newADItem.expended_content.expended_content_url
					.indexOf("tel:") > -1) ? newADItem.expended_content.expended_content_url
					: "tel:"
							+ newADItem.expended_content.expended_content_url;
			if (onDialogCreateListener != null) {
				Commons.onAdClick(context.getApplicationContext(), newADItem,
						language, null, onDialogCreateListener);
			}
		} else if (url.startsWith("mailto:")) {
			MailTo mt = MailTo.parse(url);
			Intent i = Commons.newEmailIntent(context, mt.getTo(),
					mt.getSubject(), mt.getBody(), mt.getCc());
			// The new-task flag is needed when the context is not an Activity.
			context.startActivity(i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
		} else if (url.endsWith(".mp3")) {

			newADItem.expended_content.expended_content_type = "audio";
			newADItem.expended_content.expended_content_url = updatePreCacheURL(
					view.getUrl(), url);
			if (onDialogCreateListener != null) {
				Commons.onAdClick(context.getApplicationContext(), newADItem,
						language, null, onDialogCreateListener);
			}
		} else if (url.endsWith(".mp4") || url.endsWith(".3gp")) {

			String cacheUrl = updatePreCacheURL(view.getUrl(), url);
			if (cacheUrl.startsWith("file://")) {

				newADItem.expended_content.expended_content_type = "media";
				newADItem.expended_content.expended_content_url = cacheUrl;
				if (onDialogCreateListener != null) {
					Commons.onAdClick(context.getApplicationContext(),
							newADItem, language, null, onDialogCreateListener);
				}

			} else {
				Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
				intent.setDataAndType(Uri.parse(cacheUrl), "video/*");
				view.getContext().startActivity(
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
			}

		} else {

			// An empty type and URL still report the click through onAdClick.
			newADItem.expended_content.expended_content_type = "";
			newADItem.expended_content.expended_content_url = "";
			if (onDialogCreateListener != null) {
				Commons.onAdClick(context.getApplicationContext(), newADItem,
						language, null, onDialogCreateListener);
			}

			// When a pm token was stripped, the cleaned URL is loaded in this view and true is
			// returned; otherwise the WebView loads the original request.
			if (foundPMRule == true) {
				view.loadUrl(url);
			} else {
				return false;
			}

		}
		return true;
	}
}
