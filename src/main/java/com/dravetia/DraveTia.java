/*
 * Provides a client handle for one path of a realtime JSON data service, reached over a shared
 * WebSocket, with HTTP used to upload files and byte arrays. Each instance derives an app name, a
 * dotted path and an HTTP URL from its URL. Instances with the same app name share one
 * WebSocketHeartbeat session, credential, connection state and open/close listeners through static
 * maps. Every request method registers a PendingRequest and passes a PendingWrite to sendRequest,
 * which either sends it or queues it and opens a socket. socketHandler drains the queue when the
 * socket opens, matches each server reply to the registered entries, and posts listener callbacks
 * to the main looper; after a close it reconnects after five seconds.
 */
package com.dravetia;

import static com.dravetia.Equality.nullSafeEquals;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.firebase.tubesock.WebSocket;
import com.firebase.tubesock.WebSocketEventHandler;
import com.firebase.tubesock.WebSocketException;
import com.firebase.tubesock.WebSocketMessage;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.File;
import java.net.URI;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.LinkedBlockingQueue;

public class DraveTia {
	/**
	 * Progress of the "sy" exchange that supplies the heartbeat interval and retry count. It is
	 * held in a static field, so one exchange is shared by every app name.
	 */
	private enum SyncState {
		None, Syncing, Synced
	};
	/**
	 * Of these values, onOpen stores Open and onClose stores Closed. sendRequest sends directly
	 * only when the app's entry is Open.
	 */
	public enum State {
		None, Connecting, Open, Closing, Closed
	};

	/**
	 * Read once, when the class loads. Each instance's prefs initializer uses it, so it must be
	 * usable before the first DraveTia is built.
	 */
	private static final Context appContext = App.getContext();
	/**
	 * Keyed by app name and shared by all instances of that app. It is filled from prefs in the
	 * constructor or by auth replies, and emptied by unauth.
	 */
	private static final HashMap<String, Credential> credentials = new HashMap<>();
	/**
	 * One WebSocketHeartbeat per app name, created by the first instance of that app. It carries
	 * the socket, timer, interval, maxAttempts and attempts.
	 */
	private static HashMap<String, WebSocketHeartbeat> sessions = new HashMap<>();
	private static HashMap<String, State> states = new HashMap<>();
	private static HashMap<String, OnOpenListener> openListeners = new HashMap<>();
	private static HashMap<String, OnCloseListener> closeListeners = new HashMap<>();
	/**
	 * Shared by every instance and every app name, so ids must be unique across all of them; the
	 * static nextId provides this.
	 */
	private static ConcurrentMap<Integer, PendingRequest> pendingRequests = new ConcurrentHashMap<>();
	/**
	 * Writes waiting for an open socket, sent in FIFO order by onOpen or after the automatic
	 * token-auth reply. It is shared across app names.
	 */
	private static BlockingQueue<PendingWrite> queuedRequests = new LinkedBlockingQueue<>();
	private static SyncState syncState = SyncState.None;
	/**
	 * Settings: the socket's URL and the HTTP base (%s is the app name), from the system properties
	 * dravetia.socket and dravetia.http; today's hosts are the defaults.
	 */
	public static String socketUrl = System.getProperty("dravetia.socket", "wss://s1.dravetia.net:3915/");
	/**
	 * The app name replaces %s through String.format, and the constructor appends "/" + path when
	 * the path is not empty.
	 */
	public static String httpBaseUrl = System.getProperty("dravetia.http", "https://%s.dravetia.com");
	/**
	 * Target of the HTTP uploads and of silent deletes. It is built from the raw path, not from
	 * cleanPath.
	 */
	private String httpUrl;
	private String path;
	/**
	 * Path actually sent on the socket: "." becomes "-dot-" and "/" becomes ".". For example,
	 * "users/a.b" becomes "users.a-dot-b".
	 */
	private String cleanPath;
	private String appName;
	/**
	 * Java evaluates arguments left to right. Each request method therefore reads nextId into the
	 * PendingRequest, then post-increments it for the PendingWrite, so both carry the same id.
	 */
	private static int nextId;
	private URI socketUri;
	private Handler mainHandler;
	/**
	 * Per-instance copy. getCredential reads the shared map instead, so the two can differ after
	 * another instance authenticates.
	 */
	private Credential credential;
	private WebSocketHeartbeat session;
	/**
	 * Persists a remembered credential under the keys appName + "-iss", "-sub", "-iat" and
	 * "-token", which the constructor reads back.
	 */
	private SharedPreferences prefs = appContext.getSharedPreferences("dravetia-lib", Context.MODE_PRIVATE);

	/**
	 * Parses the URL into host, path and app name, and joins the shared session and credential.
	 * Trace: for a URL whose host is "demo" plus the service domain, followed by "/users/a.b/",
	 * the trailing slash is dropped, path becomes "users/a.b", cleanPath "users.a-dot-b" and
	 * appName "demo".
	 */
	public DraveTia(String url) {
		try {
			// Without "://", indexOf returns -1, so the substring starts at index 2.
			String host = url.substring(url.indexOf("://") + 3);

			// Only one trailing slash is removed. An empty remainder makes charAt(-1) throw, and
			// that exception is wrapped below.
			if (host.charAt(host.length() - 1) == '/') {
				host = host.substring(0, host.length() - 1);
			}

			String[] parts;

			// More than one part means something follows the service domain and its slash; that
			// remainder is the path.
			if ((parts = host.split("dravetia.com/")).length > 1) {
				path = parts[1];
				cleanPath = path.replace(".", "-dot-").replaceAll("/", ".");
			} else {
				path = cleanPath = "";
			}

			cleanPath = path.replace(".", "-dot-").replaceAll("/", ".");
			// The app name is the host text up to its first dot. A host with no dot makes indexOf
			// return -1, and substring then throws.
			appName = host.substring(0, host.indexOf('.'));
			httpUrl = String.format(httpBaseUrl, appName) + (path.isEmpty() ? "" : "/" + path);
			// socketUrl is read at construction, so changing it later affects only instances built
			// afterwards.
			socketUri = new URI(socketUrl);
			// Every listener callback and the reconnect delay run on the main thread through this
			// handler.
			mainHandler = new Handler(Looper.getMainLooper());

			// storing session
			if (sessions.get(appName) == null) {
				// The socket's events go to the handler of the instance that creates the socket in
				// sendRequest or onClose. That instance's path and mainHandler are the ones used
				// when replies are processed.
				session = new WebSocketHeartbeat(socketHandler);
				sessions.put(appName, session);
			} else {
				session = sessions.get(appName);
			}

			// getting credential
			if ((credential = credentials.get(appName)) == null && prefs.contains(appName + "-token")) {
				credentials.put(appName,
						credential = new Credential(prefs.getString(appName + "-iss", null),
								prefs.getString(appName + "-sub", null), prefs.getInt(appName + "-iat", 0),
								prefs.getString(appName + "-token", null)));
			}
		} catch (Exception ex) {
			// Parse failures and URI syntax errors alike surface as this unchecked exception.
			throw new RuntimeException("cannot construct instance", ex);
		}
	}

	private synchronized void sendRequest(PendingRequest pending, PendingWrite request) {
		// The reply entry is registered before anything is sent, so a reply that arrives quickly
		// still finds it. Entries are keyed by pending.id, the field that onMessage compares
		// with e.id and later removes.
		pendingRequests.put(pending.id, pending);

		// A null socket means no request has been made yet for this app. The write is queued
		// before connect(), and onOpen sends it.
		if (session.socket == null) {
			queuedRequests.add(request);
			session.socket = new WebSocket(socketUri);
			session.socket.setEventHandler(socketHandler);
			session.socket.connect();
		} else {
			// An existing socket that is not yet Open, or that is waiting to reconnect, gets the
			// write queued. Before the first onOpen the states map has no entry, so get returns
			// null, which is not Open.
			if (states.get(appName) == State.Open) {
				session.socket.send(new Gson().toJson(request));
			} else {
				queuedRequests.add(request);
			}
		}
	}

	/**
	 * The query is turned into a JSON string carried in the write. The "g" branch of onMessage
	 * answers with a Snapshot of the reply value.
	 */
	public void get(final Query query, final GetListener listener) {
		sendRequest(new PendingRequest(nextId, "g", null, cleanPath, listener, true, null),
				new PendingWrite(nextId++, appName, "g", null, cleanPath, new Gson().toJson(query), null));
	}

	public void get(final GetListener listener) {
		sendRequest(new PendingRequest(nextId, "g", null, cleanPath, listener, true, null),
				new PendingWrite(nextId++, appName, "g", null, cleanPath, null, null));
	}

	/**
	 * A File or byte[] is first uploaded over HTTP, with "t=" + token as the parameter, or null
	 * without a credential. Only an "ok" response sends an "s" write whose value is the marker
	 * "-file-"; any other response goes to listener.onError. Other values are serialized with Gson
	 * and sent at once.
	 */
	@SuppressWarnings("unchecked")
	public void set(final Object value, final SetListener listener, final ProgressListener progressListener) {
		if (value instanceof File) {
			HttpRequestTask uploader;

			if (progressListener == null) {
				uploader = new HttpRequestTask(
						httpUrl,
						getCredential() == null ? null : "t=" + getCredential().getToken(),
						(File) value) {
					// The request id is read here, when the upload finishes, not when set was
					// called.
					protected void handleResponse(String result) {
						if (nullSafeEquals(result, "ok")) {
							DraveTia.this.sendRequest(
									new PendingRequest(nextId, "s", null, cleanPath, listener, true, null),
									new PendingWrite(nextId++, appName, "s", null, cleanPath, null,
											new Gson().toJsonTree("-file-")));
						} else {
							listener.onError(result);
						}
					}

					// The task's result is cast to String, so a non-String result throws
					// ClassCastException.
					@Override
					protected void onPostExecute(Object result) {
						handleResponse((String) result);
					}
				};
			} else {
				uploader = new HttpRequestTask(
						httpUrl,
						getCredential() == null ? null : "t=" + getCredential().getToken(),
						(File) value) {
					// The cast succeeds only if the runtime array really is an Integer[].
					@Override
					protected void onProgressUpdate(Object[] progress) {
						updateProgress((Integer[]) progress);
					}

					protected void updateProgress(Integer... progress) {
						// Only the first progress value is forwarded; an empty array would throw.
						progressListener.onProgress(progress[0]);
					}

					protected void handleResponse(String result) {
						if (nullSafeEquals(result, "ok")) {
							DraveTia.this.sendRequest(
									new PendingRequest(nextId, "s", null, cleanPath, listener, true, null),
									new PendingWrite(nextId++, appName, "s", null, cleanPath, null,
											new Gson().toJsonTree("-file-")));
						} else {
							listener.onError(result);
						}
					}

					@Override
					protected void onPostExecute(Object result) {
						handleResponse((String) result);
					}
				};
			}

			uploader.execute();
		} else if (value instanceof byte[]) {
			HttpRequestTask uploader;

			if (progressListener == null) {
				uploader = new HttpRequestTask(
						httpUrl,
						getCredential() == null ? null : "t=" + getCredential().getToken(),
						(byte[]) value) {
					protected void handleResponse(String result) {
						if (nullSafeEquals(result, "ok")) {
							DraveTia.this.sendRequest(
									new PendingRequest(nextId, "s", null, cleanPath, listener, true, null),
									new PendingWrite(nextId++, appName, "s", null, cleanPath, null,
											new Gson().toJsonTree("-file-")));
						} else {
							listener.onError(result);
						}
					}

					@Override
					protected void onPostExecute(Object result) {
						handleResponse((String) result);
					}
				};
			} else {
				uploader = new HttpRequestTask(
						httpUrl,
						getCredential() == null ? null : "t=" + getCredential().getToken(),
						(byte[]) value) {
					@Override
					protected void onProgressUpdate(Object[] progress) {
						updateProgress((Integer[]) progress);
					}

					protected void updateProgress(Integer... progress) {
						progressListener.onProgress(progress[0]);
					}

					protected void handleResponse(String result) {
						if (nullSafeEquals(result, "ok")) {
							DraveTia.this.sendRequest(
									new PendingRequest(nextId, "s", null, cleanPath, listener, true, null),
									new PendingWrite(nextId++, appName, "s", null, cleanPath, null,
											new Gson().toJsonTree("-file-")));
						} else {
							listener.onError(result);
						}
					}

					@Override
					protected void onPostExecute(Object result) {
						handleResponse((String) result);
					}
				};
			}

			uploader.execute();
		} else {
			// Any other value, null included, goes through Gson.toJsonTree and is sent
			// immediately.
			sendRequest(new PendingRequest(nextId, "s", null, cleanPath, listener, true, null),
					new PendingWrite(nextId++, appName, "s", null, cleanPath, null,
							new Gson().toJsonTree(value)));
		}
	}

	public void set(final Object value, final SetListener listener) {
		set(value, listener, null);
	}

	/**
	 * For a File or byte[], the order is the reverse of set. The "p" write with "-file-" is sent
	 * first, and the upload starts only when the server confirms it. The upload goes to this
	 * instance's httpUrl, and the caller's listener fires only after the upload answers.
	 */
	public void push(final Object value, final PushListener listener, final ProgressListener progressListener) {
		if (value instanceof File || value instanceof byte[]) {
			sendRequest(
					new PendingRequest(nextId, "p", null, cleanPath, new PushListener() {
						@SuppressWarnings("unchecked")
						@Override
						public void onSuccess(final String result) {
							// Runs on the main thread, posted by the "p" branch of onMessage.
							// result is the push reply's value string.
							if (value instanceof File) {
								HttpRequestTask uploader;

								if (progressListener == null) {
									uploader = new HttpRequestTask(httpUrl, getCredential() == null ? null : "t="
											+ getCredential().getToken(), (File) value) {
										protected void handleResponse(String response) {
											if (nullSafeEquals(response, "ok")) {
												// Passes the push reply's result, not the upload
												// response.
												listener.onSuccess(result);
											} else {
												listener.onError(response);
											}
										}

										// This parameter shadows the outer result; the upload
										// response reaches handleResponse as response.
										@Override
										protected void onPostExecute(Object result) {
											handleResponse((String) result);
										}
									};
								} else {
									uploader = new HttpRequestTask(httpUrl, getCredential() == null ? null : "t="
											+ getCredential().getToken(), (File) value) {
										@Override
										protected void onProgressUpdate(Object[] progress) {
											updateProgress((Integer[]) progress);
										}

										protected void updateProgress(Integer... progress) {
											progressListener.onProgress(progress[0]);
										}

										protected void handleResponse(String response) {
											if (nullSafeEquals(response, "ok")) {
												listener.onSuccess(result);
											} else {
												listener.onError(response);
											}
										}

										@Override
										protected void onPostExecute(Object result) {
											handleResponse((String) result);
										}
									};
								}

								uploader.execute();
							} else if (value instanceof byte[]) {
								HttpRequestTask uploader;

								if (progressListener == null) {
									uploader = new HttpRequestTask(httpUrl, getCredential() == null ? null : "t="
											+ getCredential().getToken(), (byte[]) value) {
										protected void handleResponse(String response) {
											if (nullSafeEquals(response, "ok")) {
												listener.onSuccess(result);
											} else {
												listener.onError(response);
											}
										}

										@Override
										protected void onPostExecute(Object result) {
											handleResponse((String) result);
										}
									};
								} else {
									uploader = new HttpRequestTask(httpUrl, getCredential() == null ? null : "t="
											+ getCredential().getToken(), (byte[]) value) {
										@Override
										protected void onProgressUpdate(Object[] progress) {
											updateProgress((Integer[]) progress);
										}

										protected void updateProgress(Integer... progress) {
											progressListener.onProgress(progress[0]);
										}

										protected void handleResponse(String response) {
											if (nullSafeEquals(response, "ok")) {
												listener.onSuccess(result);
											} else {
												listener.onError(response);
											}
										}

										@Override
										protected void onPostExecute(Object result) {
											handleResponse((String) result);
										}
									};
								}

								uploader.execute();
							}
						}

						// A failed push reply is forwarded unchanged, and no upload is started.
						@Override
						public void onError(String error) {
							listener.onError(error);
						}
					}, true, null),
					new PendingWrite(nextId++, appName, "p", null, cleanPath, null, "-file-"));
		} else {
			sendRequest(new PendingRequest(nextId, "p", null, cleanPath, listener, true, null),
					new PendingWrite(nextId++, appName, "p", null, cleanPath, null, new Gson()
							.toJsonTree(value)));
		}
	}

	public void push(final Object value, final PushListener listener) {
		push(value, listener, null);
	}

	/**
	 * Primitives and null become one operation {"p": "", "v": value}, which targets this path
	 * itself. Objects are flattened by JsonFlattener into an operation array. Arrays and anything
	 * else print to stderr and return without calling the listener.
	 */
	public void update(Object value, UpdateListener listener) {
		JsonArray operations;

		JsonElement data = new Gson().toJsonTree(value);

		if (data.isJsonPrimitive() || data.isJsonNull()) {
			JsonObject broadcast = new JsonObject();
			broadcast.addProperty("p", "");
			broadcast.add("v", data);

			operations = new JsonArray();
			operations.add(broadcast);
		} else if (data.isJsonObject()) {
			operations = new JsonFlattener().flatten(data.getAsJsonObject());
		} else {
			System.err.println("cannot parse value, " + Arrays.toString(Thread.currentThread().getStackTrace()));
			return;
		}

		sendRequest(new PendingRequest(nextId, "u", null, cleanPath, listener, true, null),
				new PendingWrite(nextId++, appName, "u", null, cleanPath, null, operations));
	}

	/**
	 * When silent is true, an HTTP request with the body "c=d" goes first, and the "d" write is
	 * sent only after an "ok" response. Otherwise the write is sent directly.
	 */
	public void del(final DelListener listener, boolean silent) {
		if (silent) {
			HttpRequestTask task = new HttpRequestTask(httpUrl,
					getCredential() == null ? null : "t=" + getCredential().getToken(), "c=d") {
				protected void handleResponse(String result) {
					if (nullSafeEquals(result, "ok")) {
						DraveTia.this.sendRequest(
								new PendingRequest(nextId, "d", null, cleanPath, listener, true, null),
								new PendingWrite(nextId++, appName, "d", null, cleanPath, null, null));
					} else {
						listener.onError(result);
					}
				}

				@Override
				protected void onPostExecute(Object result) {
					handleResponse((String) result);
				}
			};

			task.execute();
		} else {
			sendRequest(new PendingRequest(nextId, "d", null, cleanPath, listener, true, null),
					new PendingWrite(nextId++, appName, "d", null, cleanPath, null, null));
		}
	}

	public void del(DelListener listener) {
		del(listener, false);
	}

	public void on(String signal, OnListener listener) {
		// Only these three names are mapped to codes; any other signal string is sent unchanged.
		switch (signal) {
			case "push": signal = "p"; break;
			case "set": signal = "s"; break;
			case "del": signal = "d"; break;
		}

		// never track signal by id: the write carries -1, and the entry its own key, so that each
		// on() keeps its listener
		sendRequest(new PendingRequest(nextId++, "o",
			signal, cleanPath, listener, false, null),
			new PendingWrite(-1, appName, "o", signal, cleanPath, null, null));
	}

	/**
	 * A successful reply removes every "o" entry with the same tag and path. That includes entries
	 * registered by other instances on that path.
	 */
	public void off(String signal, OffListener listener) {
		switch (signal) {
			case "push": signal = "p"; break;
			case "set": signal = "s"; break;
			case "del": signal = "d"; break;
		}

		sendRequest(new PendingRequest(nextId, "of", signal, cleanPath, listener, true, null),
				new PendingWrite(nextId++, appName, "of", signal, cleanPath, null, null));
	}

	/**
	 * One listener per app name: a later call from any instance of that app replaces it.
	 */
	public void onOpen(OnOpenListener listener) {
		openListeners.put(appName, listener);
	}

	public void onClose(OnCloseListener listener) {
		closeListeners.put(appName, listener);
	}

	/**
	 * Sends {"n": name, "a": args}. The "r" branch returns either a Snapshot of the value or a
	 * Snapshot of the error payload.
	 */
	public void run(Object name, Object args, RunListener listener) {
		JsonObject value = new JsonObject();
		value.add("n", new Gson().toJsonTree(name));
		value.add("a", new Gson().toJsonTree(args));

		sendRequest(new PendingRequest(nextId, "r", null, cleanPath, listener, true, null),
				new PendingWrite(nextId++, appName, "r", null, cleanPath, null, value));
	}

	/**
	 * The reply carries only iss, sub and iat. The token and the remember flag are therefore kept
	 * in params for the "sc" branch to read back.
	 */
	public void authWithToken(String token, boolean remember, AuthWithTokenListener listener) {
		HashMap<String, Object> params = new HashMap<>();
		params.put("token", token);
		params.put("remember", remember);

		sendRequest(new PendingRequest(nextId, "sc", "awt", null, listener, true, params),
				new PendingWrite(nextId++, appName, "sc", "awt", null, null, token));
	}

	/**
	 * The reply holds the claims under "p" and the token under "t"; only remember needs to be kept
	 * in params.
	 */
	public void authWithPassword(String id, String password, boolean remember, AuthWithPasswordListener listener) {
		HashMap<String, Object> params = new HashMap<>();
		params.put("remember", remember);

		JsonObject credential = new JsonObject();
		credential.add("i", new Gson().toJsonTree(id));
		credential.add("p", new Gson().toJsonTree(password));

		sendRequest(new PendingRequest(nextId, "sc", "awp", null, listener, true, params),
				new PendingWrite(nextId++, appName, "sc", "awp", null, null, credential));
	}

	/**
	 * Clears the local copy, the shared map and the persisted keys. apply() writes asynchronously,
	 * and nothing is sent to the server.
	 */
	public void unauth() {
		credential = null;

		credentials.remove(appName);
		SharedPreferences.Editor editor = prefs.edit();
		editor.remove(appName + "-iss");
		editor.remove(appName + "-sub");
		editor.remove(appName + "-iat");
		editor.remove(appName + "-token");
		editor.apply();
	}

	/**
	 * Reads the shared map, so it reflects a login done through any instance of this app.
	 */
	public Credential getCredential() {
		return credentials.get(appName);
	}

	/**
	 * The ref is appended as-is and may contain slashes. For example, path "users" with ref "a/b"
	 * gives path "users/a/b".
	 */
	public DraveTia child(String ref) {
		// The child shares the session and credential maps of the same appName.
		return new DraveTia("https://" + appName + ".dravetia.com/" + (path.isEmpty() ? "" : path + "/") + ref);
	}

	/**
	 * Each of these builders starts a fresh Query bound to this instance.
	 */
	public Query orderByValue(String by) {
		return new Query(this).orderByValue(by);
	}

	public Query orderByValue() {
		return new Query(this).orderByValue();
	}

	public Query orderByKey() {
		return new Query(this).orderByKey();
	}

	public Query equalTo(Object value) {
		return new Query(this).equalTo(value);
	}

	public Query greaterThan(Object value) {
		return new Query(this).greaterThan(value);
	}

	public Query lessThan(Object value) {
		return new Query(this).lessThan(value);
	}

	public Query greaterEqual(Object value) {
		return new Query(this).greaterEqual(value);
	}

	public Query lessEqual(Object value) {
		return new Query(this).lessEqual(value);
	}

	public Query limitToFirst(int amount) {
		return new Query(this).limitToFirst(amount);
	}

	public Query limitToLast(int amount) {
		return new Query(this).limitToLast(amount);
	}

	/**
	 * Only "ping" is handled; any other option returns without calling the listener.
	 */
	public void config(String option, HashMap<String, Object> params, ConfigListener listener) {
		switch (option) {
			case "ping":
			if (params == null) {
				// An interval of 0 means no sync reply and no earlier config call has set it yet.
				// The "sc" flag routes the sync reply to this listener.
				if (session.interval == 0) {
					syncState = SyncState.Syncing;

					HashMap<String, Object> extraParams = new HashMap<>();
					extraParams.put("sc", true);

					sendRequest(new PendingRequest(nextId, "sy", null, null, listener, true, extraParams),
							new PendingWrite(nextId++, appName, "sy", null, null, null, null));
				} else {
					HashMap<String, Object> response = new HashMap<>();
					response.put("interval", session.interval);
					response.put("retries", session.maxAttempts);

					// Known values are returned at once, on the caller's thread rather than
					// posted.
					listener.onSuccess(response);
				}
			} else {
				// Both values must be Integer; a missing key or another type makes the cast throw.
				// Refused values are not stored.
				if ((int) params.get("interval") < 1 || (int) params.get("retries") < 1) {
					listener.onError("value must be an object contains both interval and retries properties in natural number");
					return;
				}

				session.interval = (int) params.get("interval");
				session.maxAttempts = (int) params.get("retries");

				// A running heartbeat is restarted so the new values take effect. Without a timer,
				// they apply at the next startHeartbeat.
				if (session.timer != null) {
					session.timer.cancel();
					session.startHeartbeat();
				}

				listener.onSuccess("ok");
			}
		}
	}

	/**
	 * Each instance has its own handler, but only the one attached to the session's socket
	 * receives events.
	 */
	private WebSocketEventHandler socketHandler = new WebSocketEventHandler() {
		@Override
		public void onOpen() {
			// From now on, sendRequest sends this app's writes directly instead of queueing them.
			states.put(appName, DraveTia.State.Open);

			// syncState is static, so only the first open across all apps sends a sync. Its entry
			// has no listener and empty params, so the reply skips the "sc" reporting.
			if (syncState == SyncState.None) {
				syncState = SyncState.Syncing;

				pendingRequests.put(nextId, new PendingRequest(nextId, "sy", null, null, null, true, new HashMap<String, Object>()));
				session.socket.send(new Gson().toJson(new PendingWrite(nextId++, appName, "sy", null, null, null, null)));
			}

			// On a reconnect the interval is already known, so the heartbeat restarts here. On a
			// first connect, the "sy" reply starts it.
			if (session.interval != 0) {
				session.startHeartbeat();
			}

			// Without a credential, the queue is drained now. With one, the automatic token auth
			// goes first, and the "sc" branch drains the queue once its reply arrives, whether or
			// not it succeeded.
			if (getCredential() == null) {
				while (queuedRequests.size() > 0) {
					try {
						PendingWrite request = queuedRequests.take();
						session.socket.send(new Gson().toJson(request));
					} catch (InterruptedException ex) {
						System.err.println("take request failed, " + ex.getMessage());
					}
				}
			} else {
				HashMap<String, Object> params = new HashMap<>();
				params.put("auto", true);

				pendingRequests.put(nextId, new PendingRequest(nextId, "sc", "awt", null, null, true, params));
				session.socket.send(new Gson().toJson(new PendingWrite(nextId++, appName, "sc", "awt", null, null, getCredential().getToken())));
			}

			final OnOpenListener openListener = openListeners.get(appName);

			if (openListener != null) {
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						openListener.after();
					}
				});
			}
		}

		@Override
		public void onMessage(final WebSocketMessage socketMessage) {
			String message = socketMessage.getText();

			// The bare text "1" is not parsed as JSON; it only sets the session's attempts
			// counter.
			if (nullSafeEquals(message, "1")) {
				session.attempts = 2;
			} else {
				final ServerMessage e = new Gson().fromJson(message, ServerMessage.class);

				for (PendingRequest request: pendingRequests.values()) {
					// A reply matches either by id, or by its action, tag and path against the
					// entry's action, tag and path fields; on() writes carry id -1 and match only
					// this way. Removing entries from the concurrent map while iterating, here and
					// in the "of" branch, does not throw.
					if (e.id == request.id || (nullSafeEquals(e.action, request.action) && nullSafeEquals(e.tag, request.tag) && nullSafeEquals(e.path, request.path))) {
						// Dispatch uses the registered entry's action, not the action named in the
						// reply.
						switch (request.action) {
							case "g":
								final GetListener getListener = (GetListener)request.listener;

								// In these branches, a null payload means success, and a payload
								// carries the error text.
								if (e.payload == null) {
									mainHandler.post(new Runnable() {
										@Override
										public void run() {
											getListener.onSuccess(new Snapshot(e.value));
										}
									});
								} else {
									mainHandler.post(new Runnable() {
										@Override
										public void run() {
											getListener.onError(e.payload.getAsString());
										}
									});
								}

								break;

							case "s":
								final SetListener setListener = (SetListener)request.listener;

								if (e.payload == null) {
									mainHandler.post(new Runnable() {
										@Override
										public void run() {
											// Success here expects a primitive reply value;
											// getAsString throws on an object or array.
											setListener.onSuccess(e.value.getAsString());
										}
									});
								} else {
									mainHandler.post(new Runnable() {
										@Override
										public void run() {
											setListener.onError(e.payload.getAsString());
										}
									});
								}

								break;

							case "p":
								final PushListener pushListener = (PushListener)request.listener;

								if (e.payload == null) {
									mainHandler.post(new Runnable() {
										@Override
										public void run() {
											pushListener.onSuccess(e.value.getAsString());
										}
									});
								} else {
									mainHandler.post(new Runnable() {
										@Override
										public void run() {
											pushListener.onError(e.payload.getAsString());
										}
									});
								}

								break;

							case "u":
								final UpdateListener updateListener = (UpdateListener)request.listener;
								// Unlike the other branches, the payload is read as an object, and
								// an empty object means success.
								final JsonObject payload = e.payload.getAsJsonObject();

								if (payload.size() == 0) {
									final JsonObject value = e.value.getAsJsonObject();
									final JsonObject values = new JsonObject();

									for (Map.Entry<String, JsonElement> pair: value.entrySet()) {
										String key = pair.getKey();
										// Reply keys are dotted and are mapped back to slash paths
										// under this handler's path. For example, path "users" and
										// key "a.b" give "/users/a/b".
										values.add('/' + (path.isEmpty() ? "" : path + '/') + key.replaceAll("\\.", "/"), pair.getValue());
									}

									mainHandler.post(new Runnable() {
										@Override
										public void run() {
											updateListener.onSuccess(new Snapshot(values));
										}
									});
								} else {
									final JsonObject error = new JsonObject();

									for (Map.Entry<String, JsonElement> pair: payload.entrySet()) {
										String key = pair.getKey();
										error.add('/' + (path.isEmpty() ? "" : path + '/') + key.replaceAll("\\.", "/"), pair.getValue());
									}

									mainHandler.post(new Runnable() {
										@Override
										public void run() {
											updateListener.onError(new Snapshot(error));
										}
									});
								}

								break;

							case "d":
								final DelListener delListener = (DelListener)request.listener;

								if (e.payload == null) {
									mainHandler.post(new Runnable() {
										@Override
										public void run() {
											delListener.onSuccess(e.value.getAsString());
										}
									});
								} else {
									mainHandler.post(new Runnable() {
										@Override
										public void run() {
											delListener.onError(e.payload.getAsString());
										}
									});
								}

								break;

							case "r":
								final RunListener runListener = (RunListener)request.listener;

								// A missing or JSON null payload counts as success, as in the "o"
								// branch.
								if (e.payload == null || e.payload.isJsonNull()) {
									mainHandler.post(new Runnable() {
										@Override
										public void run() {
											runListener.onSuccess(new Snapshot(e.value));
										}
									});
								} else {
									mainHandler.post(new Runnable() {
										@Override
										public void run() {
											runListener.onError(new Snapshot(e.payload));
										}
									});
								}

								break;

							case "o":
								final OnListener onListener = (OnListener)request.listener;

								if (e.payload == null || e.payload.isJsonNull()) {
									mainHandler.post(new Runnable() {
										@Override
										public void run() {
											onListener.onSuccess(new Snapshot(e.value));
										}
									});
								} else {
									mainHandler.post(new Runnable() {
										@Override
										public void run() {
											onListener.onError(new Snapshot(e.payload));
										}
									});
								}

								break;

							case "of":
								final OffListener offListener = (OffListener)request.listener;

								// Removing the "o" entries ends callbacks for those on()
								// listeners. The "of" entry itself is removed afterwards through
								// removeOnReply.
								if (e.payload == null) {
									Iterator<Map.Entry<Integer, PendingRequest>> iterator = pendingRequests.entrySet().iterator();

									while (iterator.hasNext()) {
										Map.Entry<Integer, PendingRequest> onRequest = iterator.next();

										if (
											nullSafeEquals(onRequest.getValue().action, "o") &&
											nullSafeEquals(onRequest.getValue().tag, e.tag) &&
											nullSafeEquals(onRequest.getValue().path, e.path)) {

											iterator.remove();
										}
									}

									mainHandler.post(new Runnable() {
										@Override
										public void run() {
											offListener.onSuccess(e.value.getAsString());
										}
									});
								} else {
									mainHandler.post(new Runnable() {
										@Override
										public void run() {
											offListener.onError(e.payload.getAsString());
										}
									});
								}

								break;

							case "sc":
								// There are three cases: the password login, the automatic token
								// auth sent by onOpen (marked by "auto"), and a token login
								// started by the user.
								if (nullSafeEquals(request.tag, "awp")) {
									final AuthWithPasswordListener authPasswordListener = (AuthWithPasswordListener)request.listener;

									if (e.payload == null) {
										// The reply value has the form {"p": {"iss", "sub",
										// "iat"}, "t": token}.
										JsonObject credentialPayload = e.value.getAsJsonObject().get("p").getAsJsonObject();
										final String iss = credentialPayload.get("iss").getAsString();
										final String sub = credentialPayload.get("sub").getAsString();
										final int iat = credentialPayload.get("iat").getAsInt();
										final String token = e.value.getAsJsonObject().get("t").getAsString();

										credential = new Credential(iss, sub, iat, token);
										credentials.put(appName, credential);

										// Persists under the same keys the constructor reads back.
										if ((boolean)request.params.get("remember")) {
											SharedPreferences.Editor editor = prefs.edit();
											editor.putString(appName + "-iss", iss);
											editor.putString(appName + "-sub", sub);
											editor.putInt(appName + "-iat", iat);
											editor.putString(appName + "-token", token);
											editor.apply();
										}

										mainHandler.post(new Runnable() {
											@Override
											public void run() {
												// The runnable reads the credential field when it
												// runs, not at the time of posting.
												authPasswordListener.onSuccess(credential);
											}
										});
									} else {
										mainHandler.post(new Runnable() {
											@Override
											public void run() {
												authPasswordListener.onError(e.payload.getAsString());
											}
										});
									}
								} else if (request.params.containsKey("auto")) {
									// A failed automatic auth is only logged, and any credential
									// already stored stays in place.
									if (e.payload != null) {
										System.err.println("auto authentication failed, " + e.payload.getAsString());
									}

									while (queuedRequests.size() > 0) {
										try {
											PendingWrite pendingRequest = queuedRequests.take();
											session.socket.send(new Gson().toJson(pendingRequest));
										} catch (InterruptedException ex) {
											System.err.println("take request failed, " + ex.getMessage());
										}
									}
								} else {
									final AuthWithTokenListener authTokenListener = (AuthWithTokenListener)request.listener;

									if (e.payload == null) {
										// A token reply carries the claims at the top level of its
										// value.
										final String iss = e.value.getAsJsonObject().get("iss").getAsString();
										final String sub = e.value.getAsJsonObject().get("sub").getAsString();
										final int iat = e.value.getAsJsonObject().get("iat").getAsInt();
										final String token = (String) request.params.get("token");

										credential = new Credential(iss, sub, iat, token);
										credentials.put(appName, credential);

										if ((boolean)request.params.get("remember")) {
											SharedPreferences.Editor editor = prefs.edit();
											editor.putString(appName + "-iss", iss);
											editor.putString(appName + "-sub", sub);
											editor.putInt(appName + "-iat", iat);
											editor.putString(appName + "-token", token);
											editor.apply();
										}

										mainHandler.post(new Runnable() {
											@Override
											public void run() {
												authTokenListener.onSuccess(credential);
											}
										});
									} else {
										mainHandler.post(new Runnable() {
											@Override
											public void run() {
												authTokenListener.onError(e.payload.getAsString());
											}
										});
									}
								}

								break;

							case "sy":
								if (e.payload == null) {
									// Server values are applied only while the interval is still
									// 0, so values set earlier through config are kept.
									if (session.interval == 0) {
										JsonObject responsePayload = e.value.getAsJsonObject().getAsJsonObject("p");
										session.interval = responsePayload.getAsJsonPrimitive("i").getAsInt();
										session.maxAttempts = responsePayload.getAsJsonPrimitive("r").getAsInt();

										session.startHeartbeat();
									}

									syncState = SyncState.Synced;

									// Only a sync requested through config carries "sc"; the sync
									// sent by onOpen has empty params.
									if (request.params.containsKey("sc")) {
										final ConfigListener configListener = (ConfigListener)request.listener;

										final HashMap<String, Object> successResponse = new HashMap<>();
										successResponse.put("interval", session.interval);
										successResponse.put("retries", session.maxAttempts);

										mainHandler.post(new Runnable() {
											@Override
											public void run() {
												configListener.onSuccess(successResponse);
											}
										});
									}
								} else {
									if (request.params.containsKey("sc")) {
										final ConfigListener configListener = (ConfigListener)request.listener;

										mainHandler.post(new Runnable() {
											@Override
											public void run() {
												configListener.onError(e.payload.getAsString());
											}
										});
									} else {
										System.err.println("sync failed, " + e.payload.getAsString());
									}
								}
						}

						// Entries flagged removeOnReply are removed after their first matched reply.
						// on() entries are not flagged, so they stay and keep receiving later
						// events.
						if (request.removeOnReply) {
							pendingRequests.remove(request.id);
						}
					}
				}
			}
		}

		@Override
		public void onClose() {
			System.out.println("connection closed, reconnecting...");
			// Writes made until the socket opens again wait in the queue.
			states.put(appName, DraveTia.State.Closed);

			if (session.timer != null) {
				session.timer.cancel();
			}

			mainHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					// cleaning up an old handler
					session.socket.setEventHandler(new WebSocketEventHandler() {
						@Override
						public void onOpen() {
							System.out.println("expired connection opened again :(");
						}

						@Override
						public void onMessage(WebSocketMessage message) {
							System.out.println("expired connection message, " + message.getText());
						}

						@Override
						public void onClose() {
							System.out.println("expired connection closed :)");
						}

						@Override
						public void onError(WebSocketException exception) {
							System.out.println("expired connection error, " + exception.getMessage());
						}

						@Override
						public void onLogMessage(String msg) {
							System.out.println("expired connection log, " + msg);
						}
					});

					// The app stays Closed until this socket's onOpen fires, which then re-sends
					// the auto auth and drains the queue.
					session.socket = new WebSocket(socketUri);
					session.socket.setEventHandler(socketHandler);
					session.socket.connect();
				}
			}, 5000);

			final OnCloseListener closeListener = closeListeners.get(appName);

			if (closeListener != null) {
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						closeListener.after();
					}
				});
			}
		}

		@Override
		public void onError(WebSocketException e) {
			System.out.println("connection error, " + e.getMessage());
		}

		@Override
		public void onLogMessage(String msg) {
			System.out.println("connection log, " + msg);
		}
	};
}
