/*
 * Fetches web data over HTTP by trying a list of candidate URLs built from URL rules, with an
 * optional https form of each, and binds the response text to a class annotated for JSON or XML,
 * using ResponseCache for stored and cached values. Synchronous calls try the candidates one after
 * another on the calling thread. Asynchronous calls are deduplicated by the request's uri key in a
 * shared map and run as a RequestTask on a TaskExecutor group. That task answers from cache when
 * it can; otherwise it spawns FallbackTasks over the candidates and delivers the first accepted
 * result once. Delivery is either an EventBus post from the worker thread or a main-looper Handler
 * message that reaches a WebCallback, and in both paths the task leaves the map before the
 * listener runs.
 */
package com.bravovio.web;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.annotation.JSONType;
import com.bravovio.task.BackgroundTask;
import com.bravovio.task.TaskExecutor;
import com.bravovio.xml.XmlBinder;
import com.bravovio.xml.annotation.XmlRoot;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;

public class WebRequests {
	private static final String NORMAL_TASK_GROUP = "web_task";
	private static final String SINGLE_TASK_GROUP = "single_web_task";

	static {
		TaskExecutor.createGroup(NORMAL_TASK_GROUP, -1);
		// Single-request tasks run in a group of size 1.
		TaskExecutor.createGroup(SINGLE_TASK_GROUP, 1);
	}
	/**
	 * Running async tasks keyed by uri key; an entry lives from enqueue until finishTask, so a
	 * second fetch for the same key joins the running task instead of starting another.
	 */
	private static final ConcurrentHashMap<String, RequestTask> tasksByKey = new ConcurrentHashMap<>();
	/**
	 * Used as the rule list when UrlRuleManager has none, so resolveUrls still loops once, passing
	 * a null rule to applyReplacements.
	 */
	private static final String[] fallbackSources = new String[] { null };
	private static Handler mainHandler = new ResultHandler();

	/**
	 * Returns the first non-null stream among the candidate URLs, or null when every candidate
	 * fails.
	 */
	public static InputStream openStream(HttpRequest request) {
		return openStreamWithFallback(request);
	}

	/**
	 * fetch web data with synchronous.
	 */
	public static Object fetchObject(HttpRequest request, Class resultType) {
		final String uriKey = request.getUriKey();
		Object result = null;
		// Any exception from connecting, caching or parsing is swallowed and the method returns
		// null.
		try {
			HttpResponse response = connectWithFallback(request);
			final String data = response == null ? null : response.content;
			// Raw-data requests return the response bytes without parsing or caching.
			if (request.isRawData()) {
				if (response != null && response.isSuccess()) {
					result = response.rawData;
				}
			} else if (resultType == null) {
				// With no result type the response text is returned unparsed, or null when every
				// candidate failed.
				result = data;
			} else if (data != null) {
				// The text is stored before parsing, so it is kept even when the class has neither
				// annotation and the result stays null.
				ResponseCache.saveToPreferences(resultType, data);
				if (resultType.isAnnotationPresent(JSONType.class)) {
					result = JSON.parseObject(data, resultType);
				} else if (resultType.isAnnotationPresent(XmlRoot.class)) {
					result = XmlBinder.fromXml(data, resultType);
				}
				if (result != null) {
					// The caller receives the object handed back by the cache, not necessarily the
					// one just parsed.
					result = ResponseCache.cacheResponse(resultType, uriKey, result);
				}
			}
		} catch (Exception ignored) {
		}
		return result;
	}

	public static Object loadLocal(Class resultType) {
		return loadLocalChecked(resultType, true);
	}

	/**
	 * Returns null when checkExpired is true and the stored value for the type has expired, or
	 * when loading throws.
	 */
	public static Object loadLocalChecked(Class resultType, boolean checkExpired) {
		Object result = null;
		if (checkExpired && ResponseCache.isExpired(resultType)) {
			return result; // is expired.
		}
		try {
			result = ResponseCache.loadFromPreferences(resultType);
		} catch (Exception ignored) {
		}
		return result;
	}

	public static void fetchAsync(HttpRequest request, Class resultType, WebCallback callback) {
		enqueue(request, resultType, callback, 0, null);
	}

	public static void fetchAsync(HttpRequest request, Class resultType, WebCallback callback,
	                              int requestCode, Bundle bundle) {
		enqueue(request, resultType, callback, requestCode, bundle);
	}

	public static void fetchAsync(HttpRequest request, Class resultType, org.greenrobot.eventbus.EventBus callback, int requestCode, Bundle bundle) {
		enqueue(request, resultType, callback, requestCode, bundle);
	}

	private static void enqueue(HttpRequest request, Class resultType, WebCallback callback,
			int requestCode, Bundle bundle) {
		final String uriKey = request != null ? request.getUriKey() : null;

		// Deduplicate requests by uri key.
		RequestTask task = uriKey != null ? tasksByKey.get(uriKey) : null;
		if (task != null) {
			// A duplicate request replaces the running task's listener, so the earlier caller is
			// not answered, and the task keeps the first call's requestCode and bundle.
			task.setCallback(callback);
		} else {
			task = new RequestTask(request, resultType, callback, requestCode, bundle);
			// A request without a uri key is never registered, so it cannot be joined by later
			// calls.
			if (uriKey != null) {
				tasksByKey.put(uriKey, task);
			}
			TaskExecutor.execute(groupName(request), task);
		}
	}

	private static void enqueue(HttpRequest request, Class resultType,
			org.greenrobot.eventbus.EventBus callback, int requestCode, Bundle bundle) {
		final String uriKey = request != null ? request.getUriKey() : null;

		// Deduplicate requests by uri key.
		RequestTask task = uriKey != null ? tasksByKey.get(uriKey) : null;
		if (task != null) {
			task.setEventCallback(callback);
		} else {
			task = new RequestTask(request, resultType, callback, requestCode, bundle);
			if (uriKey != null) {
				tasksByKey.put(uriKey, task);
			}
			TaskExecutor.execute(groupName(request), task);
		}
	}

	/**
	 * Removing the key first means a new request for the same key creates a new task; clear then
	 * drops the task's fields.
	 */
	private static void finishTask(RequestTask task) {
		if (task == null) {
			return;
		}
		if (task.uriKey != null) {
			tasksByKey.remove(task.uriKey);
		}
		task.clear();
	}

	// returns [0]=rules, [1]=urls; both arrays are parallel.
	// a rule may be null for a url without a rule.
	private static String[][] resolveUrls(HttpRequest request, boolean tryHttps) {
		java.util.ArrayList<String> rules = new java.util.ArrayList<>();
		java.util.ArrayList<String> urls = new java.util.ArrayList<>();
		final String oriUrl = request.url;
		if (request.useUrlRules) {
			String[] priorityRules = UrlRuleManager.getPriorityRules();
			if (priorityRules == null) {
				priorityRules = fallbackSources;
			}
			// Each rule rewrites the original URL; a rewrite already in the list is skipped.
			for (String rule : priorityRules) {
				final String url = UrlRuleManager.applyReplacements(rule, oriUrl);
				if (urls.contains(url)) {
					continue;
				}
				// substring(4) drops the letters of http but keeps the colon, so the https
				// candidate is the same URL with only the scheme changed, and it is placed before
				// its http form so it is tried first.
				if (tryHttps && url.startsWith("http:") && request.httpsEnabled) {
					rules.add(rule);
					urls.add("https" + url.substring(4));
				}
				rules.add(rule);
				urls.add(url);
			}
		} else {
			if (tryHttps && oriUrl.startsWith("http:") && request.httpsEnabled) {
				rules.add(null);
				urls.add("https" + oriUrl.substring(4));
			}
			rules.add(null);
			urls.add(oriUrl);
		}

		// Only reached when the rule list is an empty array; the unchanged request URL is then the
		// sole candidate, with a null rule.
		if (urls.isEmpty()) {
			return new String[][]{{null}, {request.url}};
		}
		String[] urlArray = new String[urls.size()];
		urls.toArray(urlArray);
		String[] ruleArray = new String[rules.size()];
		rules.toArray(ruleArray);
		return new String[][] { ruleArray, urlArray };
	}

	private static String groupName(HttpRequest request) {
		// A null request goes to the normal group.
		return request != null && request.singleTask ? SINGLE_TASK_GROUP : NORMAL_TASK_GROUP;
	}

	private static HttpResponse connectWithFallback(HttpRequest request) {
		if (request == null) {
			return null;
		}
		// tryHttps is true, so https forms appear as separate candidates in the list.
		String[][] resolved = resolveUrls(request, true);
		String[] sources = resolved[0];
		String[] urls = resolved[1];
		int total = Math.min(sources.length, urls.length);
		for (int i = 0; i < total; i++) {
			String source = sources[i];
			// The request's url is overwritten with each candidate, so after the call it holds the
			// last URL tried.
			request.url = urls[i];
			HttpResponse response = HttpConnectUtils.connect(request);
			if (response != null && response.isSuccess()) {
				if (source != null) {
					// Only a rule that led to success is recorded; null rules, from the fallback
					// list or non-rule requests, are not.
					UrlRuleManager.recordPriority(source);
				}
				return response;
			} else if (request.url.startsWith("https")) {
				Log.e("qx_log", "https support issue on: " +request.url);
				continue;
			}
		}
		return null;
	}

	private static InputStream openStreamWithFallback(HttpRequest request) {
		if (request == null) {
			return null;
		}
		String[][] resolved = resolveUrls(request, true);
		String[] sources = resolved[0];
		String[] urls = resolved[1];
		int total = Math.min(sources.length, urls.length);
		for (int i = 0; i < total; i++) {
			String source = sources[i];
			request.url = urls[i];
			// A null stream counts as failure and the next candidate is tried.
			InputStream stream = HttpConnectUtils.getConnectStream(request);
			if (stream != null) {
				if (source != null) {
					UrlRuleManager.recordPriority(source);
				}
				return stream;
			} else if (request.url.startsWith("https")) {
				Log.e("qx_log", "https support issue on: " +request.url);
			}
		}
		return null;
	}

	private static class ResultHandler extends Handler {
		private ResultHandler() {
			// Bound to the main looper so WebCallback.onResponse always runs on the UI thread.
			super(Looper.getMainLooper());
		}

		@Override
		public void handleMessage(Message msg) {
			// msg.obj is the RequestTask that deliver sent.
			final RequestTask task = (RequestTask) msg.obj;
			if (task != null) {
				final WebCallback callback = task.callback;
				final WebResponse response = new WebResponse(task.requestCode, task.bundle, task.hasMore,
						task.totalCount, task.result);
				// The response is built before the task is freed, since clear nulls its fields, and
				// the task is freed before the callback runs, so a request made there starts afresh.
				finishTask(task);
				if (callback != null) {
					callback.onResponse(response);
				}
			}
		}
	}

	/**
	 * Tries one or more candidate URLs for a RequestTask and reports back once: through
	 * applyResponse on the first successful response, or through onUrlFailed when the last URL
	 * fails or the task is cancelled.
	 */
	private static class FallbackTask extends BackgroundTask {
		private RequestTask task;
		private String[] sources;
		private String[] urls;

		private FallbackTask(RequestTask task, String source, String url) {
			this.task = task;
			this.sources = new String[] { source };
			this.urls = new String[] { url };
		}

		private FallbackTask(RequestTask task, String[] sources, String[] urls) {
			this.task = task;
			this.sources = sources;
			this.urls = urls;
		}

		@Override
		protected void runTask() {
			int total = Math.min(sources.length, urls.length);
			for (int i = 0; i < total; i++) {
				HttpResponse response = requestUrl(urls[i]);
				if (response != null && response.isSuccess()) {
					// Priority is recorded only when the task accepted this response; a response
					// that failed to parse or arrived after delivery records nothing, yet the loop
					// still stops.
					if (task.applyResponse(response)) {
						if (sources[i] != null) {
							UrlRuleManager.recordPriority(sources[i]);
						}
					}
					break;
				} else if (i == total - 1) {
					// Only the last failed URL is reported, so each FallbackTask reports once.
					task.onUrlFailed();
				}
			}
		}

		@Override
		protected void onCancelled() {
			task.onUrlFailed();
		}

		private HttpResponse requestUrl(String url) {
			// Each attempt sets url on a new HttpRequest built from the task's request, not on the
			// task's request itself.
			HttpRequest request = new HttpRequest(task.request);
			// RequestTask resolves without https forms, so the upgrade happens here: the https
			// form is tried first and the plain URL only if it fails.
			if (url.startsWith("http:") && request.httpsEnabled) {
				request.url = "https" + url.substring(4);
				HttpResponse response = HttpConnectUtils.connect(request);
				if (response != null && response.isSuccess()) {
					return response;
				} else {
					Log.e("qx_log", "https support issue on: " +request.url);
				}
			}
			request.url = url;
			return HttpConnectUtils.connect(request);
		}
	}

	/**
	 * Runs one asynchronous fetch: answers from cache when possible, otherwise dispatches
	 * FallbackTasks and collects their reports through the synchronized applyResponse and
	 * onUrlFailed, delivering at most once per run.
	 */
	private static class RequestTask extends BackgroundTask {
		public HttpRequest request;
		public String uriKey;
		public Class resultType;
		public WebCallback callback;
		public org.greenrobot.eventbus.EventBus eventCallback;
		public int requestCode;
		public Bundle bundle;
		public Object result;
		public Object extraData;
		public boolean hasMore;
		public int totalCount;

		/**
		 * True once runTask has dispatched every FallbackTask; until then a failure does not
		 * trigger delivery.
		 */
		private boolean launched;
		/**
		 * Set by deliver so later responses and delivery calls are ignored.
		 */
		private boolean finished;
		/**
		 * FallbackTasks not yet reported; each one decrements it once, through applyResponse or
		 * onUrlFailed.
		 */
		private int pendingCount;

		public RequestTask(HttpRequest request, Class resultType, WebCallback callback, int requestCode, Bundle bundle) {
			init(request, resultType, callback, requestCode, bundle);
		}

		public RequestTask(HttpRequest request, Class resultType, org.greenrobot.eventbus.EventBus callback, int requestCode, Bundle bundle) {
			init(request, resultType, callback, requestCode, bundle);
		}

		/**
		 * Returns true if this response has been accepted as the result.
		 * Only the first successful domain wins; subsequent responses are ignored.
		 * Also triggers deliver when all domains have all reported back (failure path).
		 */
		private synchronized boolean applyResponse(HttpResponse response) {
			// Decremented even after delivery, so the count still reaches zero.
			pendingCount--;
			if (finished) {
				return false;
			}
			// FallbackTask calls this only with successful responses, so data is the response
			// text.
			final String data = response != null && response.isSuccess() ? response.content : null;
			if (request.isRawData()) {
				result = response != null && response.isSuccess() ? response.rawData : null;
			} else if (resultType == null) {
				result = data;
			} else if (data != null) {
				try {
					if (resultType.isAnnotationPresent(JSONType.class)) {
						result = JSON.parseObject(data, resultType);
					} else if (resultType.isAnnotationPresent(XmlRoot.class)) {
						result = XmlBinder.fromXml(data, resultType);
					}
				} catch (Exception e) {
					// A parse failure is this URL's report: if dispatch is done and every task has
					// reported, deliver now, which falls back to the stored value.
					if (launched && pendingCount == 0) {
						deliver();
					}
					return false; // Parsing failed, wait for other domains.
				}
				// Stored only after a successful parse, unlike fetchObject, which stores before
				// parsing.
				ResponseCache.saveToPreferences(resultType, data);
				if (result != null) {
					result = ResponseCache.cacheResponse(resultType, uriKey, result);
					hasMore = ResponseCache.hasMore(resultType, uriKey);
					totalCount = ResponseCache.getTotal(resultType, uriKey);
					extraData = ResponseCache.getList(resultType, uriKey);
				}
			}
			// Delivers even when the class has neither annotation and result is null; deliver then
			// uses the stored value.
			deliver();
			return true;
		}

		private synchronized void onUrlFailed() {
			pendingCount--;
			// Waiting for launched keeps a failure during dispatch, with more URLs still to start,
			// from ending the request early.
			if (launched && pendingCount == 0) {
				deliver();
			}
		}

		// Delivers the result once.
		private void deliver() {
			if (finished) {
				return;
			}
			finished = true;
			if (result == null) {
				// Fall back to the locally stored value.
				result = ResponseCache.loadFromPreferences(resultType);
			}
			if (eventCallback != null) {
				if (result == null) {
					// With EventBus, a missing result is posted as a RequestError carrying
					// requestCode and bundle.
					result = new RequestError(requestCode, bundle);
				} else {
					if (result instanceof RequestResult) {
						((RequestResult) result).extras = bundle;
						((RequestResult) result).requestCode = requestCode;
					} else if (result instanceof ArrayList) {
						// List results are wrapped with the paging state read from the cache;
						// results of other types are posted as they are.
						ListResultEvent event = new ListResultEvent((ArrayList) result);
						event.extras = bundle;
						event.requestCode = requestCode;
						event.hasMore = hasMore;
						event.total = totalCount;
						event.extraData = extraData;
						result = event;
					}
				}
				// The event path frees the task and then posts from the worker thread, so a request
				// made by a subscriber starts afresh. The WebCallback path frees it on the main
				// thread after onResponse.
				final org.greenrobot.eventbus.EventBus bus = eventCallback;
				final Object event = result;
				finishTask(RequestTask.this);
				bus.post(event);
			} else {
				// The task itself travels to ResultHandler, which reads its fields on the main
				// thread.
				Message message = mainHandler.obtainMessage();
				message.obj = this;
				mainHandler.sendMessage(message);
			}
		}

		@Override
		protected void runTask() {
			finished = false;
			if (request == null) {
				// With no request there is nothing to fetch; deliver falls back to the stored
				// value for resultType.
				deliver();
				return;
			}
			if (request.refresh) {
				// A refresh drops the cached entry and always goes to the network.
				ResponseCache.clearCache(resultType, uriKey);
			} else if (request.loadMore) {
				// append the paging parameter
				String key;
				int value;
				// A class without paging annotations has no mode: it is fetched like a plain request.
				PagingMode mode = ResponseCache.getPagingMode(resultType);
				if (mode != null) switch (mode) {
					case MAX_ID:
						key = ResponseCache.getParamName(resultType);
						value = ResponseCache.getMaxId(resultType, uriKey);
						// The paging parameter is added only when both a name and a non-negative
						// value exist; otherwise the page is fetched without it.
						if (key != null && value >= 0) {
							request.addQuery(key, value);
						}
						break;
					case PAGING:
						key = ResponseCache.getCacheKey(resultType);
						value = ResponseCache.getCount(resultType, uriKey);
						if (key != null && value >= 0) {
							request.addQuery(key, value);
						}
						break;
				}
			} else {
				// A plain request is answered from cache, without network, when an entry exists.
				result = ResponseCache.getCachedValue(resultType, uriKey);
				if (result != null) { // cached value
					hasMore = ResponseCache.hasMore(resultType, uriKey);
					totalCount = ResponseCache.getTotal(resultType, uriKey);
					extraData = ResponseCache.getList(resultType, uriKey);
					deliver();
					return;
				}
			}

			// No https forms here; FallbackTask.requestUrl tries https per URL.
			String[][] resolved = resolveUrls(request, false);
			String[] sources = resolved[0];
			String[] urls = resolved[1];
			if (request.singleTask) {
				// One FallbackTask walks all URLs in order and reports once, so the count starts
				// at one.
				pendingCount = 1;
				TaskExecutor.execute(groupName(request), new FallbackTask(this,sources,urls));
			} else {
				launched = false;
				// Each URL gets its own FallbackTask, started one second apart, and dispatch stops
				// once a result is delivered: with three URLs where the first answers within a
				// second, only one request is sent.
				pendingCount = 0;
				int total = Math.min(sources.length, urls.length);
				for (int i = 0; i < total; i++) {
					String rule = sources[i];
					String url = urls[i];
					synchronized (this) {
						// Guarded because already started FallbackTasks may be decrementing the
						// count on other threads.
						pendingCount++;
					}
					TaskExecutor.execute(groupName(request), new FallbackTask(this, rule, url));
					try {
						// An interrupted sleep is ignored and dispatch continues.
						Thread.sleep(1000); //1000ms
					} catch (InterruptedException e) {
					}
					if (finished) {
						return;
					}
				}
			}
			// If every dispatched task failed before launched was set, none of them delivered, so
			// delivery happens here once.
			synchronized (this) {
				launched = true;
				if (pendingCount == 0 && !finished) {
					deliver();
				}
			}
		}

		public void init(HttpRequest request, Class resultType, WebCallback callback, int requestCode, Bundle bundle) {
			this.request = request;
			if (request != null) {
				this.uriKey = request.getUriKey();
			}
			this.resultType = resultType;
			this.callback = callback;
			// Only one listener kind is kept, so deliver takes exactly one path.
			this.eventCallback = null;
			this.requestCode = requestCode;
			this.bundle = bundle;
		}

		public void init(HttpRequest request, Class resultType, org.greenrobot.eventbus.EventBus callback, int requestCode, Bundle bundle) {
			this.request = request;
			if (request != null) {
				this.uriKey = request.getUriKey();
			}
			this.resultType = resultType;
			this.eventCallback = callback;
			this.callback = null;
			this.requestCode = requestCode;
			this.bundle = bundle;
		}

		/**
		 * Replacing the listener also drops any EventBus, so only the latest caller's kind is
		 * answered.
		 */
		public void setCallback(WebCallback callback) {
			this.callback = callback;
			this.eventCallback = null;
		}

		public void setEventCallback(org.greenrobot.eventbus.EventBus callback) {
			this.callback = null;
			this.eventCallback = callback;
		}

		@Override
		protected void onCancelled() {
			// Cancellation delivers whatever result is set, or the stored value.
			deliver();
		}

		/**
		 * Called by finishTask after the listener's data has been read; it drops the task's
		 * references to the request, callback, bundle and result.
		 */
		public void clear() {
			this.request = null;
			this.uriKey = null;
			this.resultType = null;
			this.callback = null;
			this.requestCode = -1;
			this.bundle = null;
			this.result = null;
			this.hasMore = false;
			this.totalCount = 0;
		}
	}
}
