package com.bravotro.android.earthquakestracker;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Looper;
import android.util.JsonReader;
import android.util.Log;

import astronomy.MoonPositionCalculator;

import com.bravotro.android.earthquakestracker.utils.AppConfig;
import com.bravotro.android.earthquakestracker.utils.Callback;
import com.bravotro.android.earthquakestracker.utils.DateFormatter;
import com.bravotro.android.earthquakestracker.utils.EqUtils;
import com.bravotro.android.earthquakestracker.utils.MyOverlay;
import com.bravotro.android.earthquakestracker.utils.PrefsHelper;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Objects;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Downloads quake JSON into the private file "jsonTemp", then streams that file to rebuild
 * EqMessagingService.overlays and save it. requestParams[0] is the URL and requestParams[1] the
 * JSON payload; neither may be null, and an empty payload selects GET.
 */
public class EqDataLoadTask extends AsyncTask<String, String, Boolean> {

	private final String[] requestParams;
	/**
	 * Held weakly so the task does not keep the context alive; every use rechecks get() and
	 * returns false once it has been cleared.
	 */
	private WeakReference<Context> contextRef;
	private final Callback<Boolean> callback;

	EqDataLoadTask(Context context, Callback<Boolean> callback, String[] requestParams) {
		this.contextRef = new WeakReference<>(context);
		this.callback = callback;
		this.requestParams = requestParams;
	}

	/**
	 * Closes both streams on every path. On a copy error the partly written file is deleted, so
	 * it is not parsed.
	 */
	private void copyStreamToFile(InputStream in, File targetFile) {
		OutputStream out = null;
		try {
			out = new FileOutputStream(targetFile);
			byte[] buf = new byte[1024];
			int len;

			// read returns -1 at end of stream, which ends the loop.
			while ((len = in.read(buf)) > 0) {
				out.write(buf, 0, len);
			}
		} catch (Exception e) {
			e.printStackTrace();
			targetFile.delete();
		} finally {
			try {
				if (out != null) {
					out.close();
				}
				in.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	private Boolean fetchData() {
		// API 21 and above use OkHttp, older devices use HttpURLConnection; both paths parse and
		// save the data the same way.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			return fetchViaOkHttp();
		} else {
			return fetchViaHttpUrlConnection();
		}
	}

	private Boolean fetchViaOkHttp() {
		OkHttpClient okHttpClient = new OkHttpClient();
		// Reset on every fetch. A "type":"error" entry sets it, and from then on no later reading
		// in this response is added.
		AppConfig.isBillingChecked = false;

		try {
			// Execute the HTTP request
			Response response;
			// An empty payload sends a GET; otherwise the payload goes as the form field "json",
			// which FormBody URL-encodes.
			if (requestParams[1].equals("")) {
				// Perform a GET request if no JSON data is provided
				response = okHttpClient.newCall(new Request.Builder().url(requestParams[0]).build()).execute();
			} else {
				// Perform a POST request with JSON data
				FormBody formBody = new FormBody.Builder()
						.add("json", requestParams[1])
						.build();
				response = okHttpClient.newCall(new Request.Builder().url(requestParams[0]).post(formBody).build()).execute();
				Log.e("SERVER", "WORKED Read Json POST:");
			}

			if (response == null) {
				return false;
			}

			// A non-2xx status returns false before anything is written. If the request throws,
			// execution goes on to parse whatever "jsonTemp" already holds; with no file,
			// openFileInput throws and the result is false.
			if (!response.isSuccessful()) return false;
			InputStream in = Objects.requireNonNull(response.body()).byteStream();

			// Save the response stream to a temporary file
			try {
				if (response.isSuccessful() && in != null) {
					if (contextRef.get() == null) {
						return false;
					}
					File tempFile = new File(contextRef.get().getFilesDir(), "jsonTemp");
					copyStreamToFile(in, tempFile);
				}
			} catch (Exception e) {
				Log.e("Buffer Error", "Error converting result " + e.toString());
			}
		} catch (IOException e) {
			e.printStackTrace();
		}

		// Initialize variables for processing JSON data
		boolean success = false;
		boolean refresh = false;
		boolean locked = false;
		FileInputStream fileInputStream = null;
		JsonReader reader = null;

		try {
			// Open a FileInputStream to read the temporary file containing JSON data
			if (contextRef.get() == null) {
				return false;
			}
			fileInputStream = contextRef.get().openFileInput("jsonTemp");
			// Wrap the stream in a UTF-8 reader
			InputStreamReader isr = new InputStreamReader(fileInputStream, StandardCharsets.UTF_8);
			// Create a JsonReader for streaming JSON data
			reader = new JsonReader(isr);
			// Begin reading the JSON object
			reader.beginObject();
			// overlays is cleared and filled only while the shared semaphore is held.
			EqMessagingService.acquireSemaphore();
			locked = true;

			// Loop through the JSON object and extract data
			while (reader.hasNext() && !isCancelled()) {
				String element = reader.nextName();
				if (element.equals("quakeArr")) {
					reader.beginArray();
					while (reader.hasNext() && !isCancelled()) {
						// Create a new EqDataStruct object to hold the earthquake data
						EqDataStruct singleReading = new EqDataStruct();

						reader.beginObject();
						while (reader.hasNext() && !isCancelled()) {
							// Clear the overlays list if it's the first time
							if (!refresh) {
								if (EqMessagingService.overlays == null) {
									EqMessagingService.initOverlayList();
								} else {
									try {
										EqMessagingService.overlays.clear();
										// Notify the adapter that data has changed if it's not null
										if (EqMainActivity.instance != null && Looper.myLooper() != null && Looper.getMainLooper() != null) {
											// notifyDataSetChanged has to run on the main thread,
											// so from any other thread it is posted with
											// runOnUiThread.
											if (Looper.myLooper() == Looper.getMainLooper()) {
												if (EqMainActivity.instance.listFragment != null) {
													if (EqMainActivity.instance.listFragment.adapter != null) {
														EqMainActivity.instance.listFragment.adapter.notifyDataSetChanged();
													}
												}
											} else {
												EqMainActivity.instance.runOnUiThread(new Runnable() {
													@Override
													public void run() {
														if (EqMainActivity.instance.listFragment != null) {
															if (EqMainActivity.instance.listFragment.adapter != null) {
																EqMainActivity.instance.listFragment.adapter.notifyDataSetChanged();
															}
														}
													}
												});
											}
										}
									} catch (Exception e) {
										e.printStackTrace();
									}
								}
								refresh = true; // Set refresh flag to true
							}

							// Read the name of the JSON element
							String elementDetail = reader.nextName();

							// Handle different elements in the JSON object
							boolean isNonEmpty = false; // Flag to indicate if the JSON data is non-empty
							if (elementDetail.equals("action")) {
								reader.nextString();
							} else if (elementDetail.equals("data")) {
								reader.beginObject();
								while (reader.hasNext()) {
									String fieldName = reader.nextName();
									if (fieldName.equals("type")) {
										String type = reader.nextString();
										if (type.equals("empty")) {
											// Moves on to the next field of "data"; the reading
											// stays unmarked and is not added.
											continue;
										} else if (type.equals("error")) {
											AppConfig.isBillingChecked = true; // Mark the response as an error
										} else {
											singleReading.type = type; // Store non-empty data type
											isNonEmpty = true; // Mark as non-empty
										}
									} else if (fieldName.equals("id") && !AppConfig.isBillingChecked && isNonEmpty) {
										singleReading.id = reader.nextLong(); // Store non-empty id
									} else if (fieldName.equals("properties") && !AppConfig.isBillingChecked && isNonEmpty) {
										// Extract detailed properties of the earthquake event
										reader.beginObject();
										while (reader.hasNext()) {
											String propertyName = reader.nextName();
											switch (propertyName) {
												case "lastupdate":
													reader.nextString(); // Skip update time
													break;
												case "magtype":
													singleReading.magtype = reader.nextString();
													break;
												case "lon":
													singleReading.lon = reader.nextDouble();
													break;
												case "auth":
													singleReading.auth = reader.nextString();
													break;
												case "lat":
													singleReading.lat = reader.nextDouble();
													break;
												case "depth":
													singleReading.depth = reader.nextDouble();
													break;
												case "mag":
													singleReading.mag = reader.nextDouble();
													break;
												case "magIni":
													singleReading.magIni = reader.nextDouble();
													break;
												case "time":
													singleReading.time = DateFormatter.parseDate(reader.nextString(), "yyyy-MM-dd HH:mm:ss");
													break;
												case "flynn_region":
													// Which branch runs depends on "auth" having
													// appeared earlier in the same properties object.
													if (!singleReading.auth.equals("")) {
														singleReading.flynn_region = EqUtils.normalizeRegion(reader.nextString());
													} else {
														singleReading.flynn_region = reader.nextString();
													}
													singleReading.flynn_region = EqUtils.translateRegion(singleReading.flynn_region, this.contextRef.get()); // Format flynn_region
													break;
												default:
													break;
											}
										}
										reader.endObject();
									}
								}
								reader.endObject();
							}

							// If the JSON data is non-empty and not cancelled, process the singleReading
							if (!AppConfig.isBillingChecked && isNonEmpty && !isCancelled()) {
								singleReading = EqUtils.prepareReading(singleReading);
								if (this.contextRef.get() == null) {
									return false;
								}
								if (EqUtils.isEventAccepted(this.contextRef.get(), singleReading)) {
									if (AppConfig.isMoonEnabled) {
										double[] moonParams = MoonPositionCalculator.calculate(this.contextRef.get(), singleReading);
										// Only an exact 1.0 stores isMoon = 1 with its elevation;
										// any other value gives -1, the same as when vibration is
										// off.
										if (Double.compare(moonParams[0], 1.0) == 0) {
											singleReading.isMoon = (int) moonParams[0];
											singleReading.moonElevation = moonParams[1];
										} else {
											singleReading.isMoon = -1;
										}
									} else {
										singleReading.isMoon = -1; // Default value when no moon data is computed
									}
									EqMessagingService.overlays.add(new MyOverlay(singleReading)); // Add the reading to the overlays list
								}
							}

						}
						reader.endObject(); // Close the current JSON object
					}
					reader.endArray(); // Close the array
				}
			}
			reader.endObject(); // Close the main JSON object
		} catch (IOException | OutOfMemoryError e) {
			e.printStackTrace(); // Handle exceptions
			refresh = false; // a cut response is not stored
		} catch (IllegalStateException e) {
			e.printStackTrace(); // Handle unexpected JSON structure
			refresh = false;
		} catch (RuntimeException | Error e) {
			// Drop the temporary file before passing on unexpected failures
			if (contextRef.get() == null) {
				return false;
			}
			new File(contextRef.get().getFilesDir(), "jsonTemp").delete();
			throw e;
		} finally {
			// Released only when taken above, once, on every path.
			if (locked) {
				EqMessagingService.releaseSemaphore();
			}
			// Ensure resources are closed properly
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (fileInputStream != null) {
				try {
					fileInputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		// Clean up temporary file
		if (contextRef.get() == null) {
			return false;
		}
		File tempFile = new File(contextRef.get().getFilesDir(), "jsonTemp");
		// Deleted on the normal path so a later run cannot parse this response again.
		tempFile.delete();

		// Store the newly read data
		if (refresh && !isCancelled()) {
			if (contextRef.get() == null) {
				return false;
			}
			EqMessagingService.acquireSemaphore();
			// The flag is cleared and persisted before saving. If the save fails it is set back to
			// true only in memory.
			EqMessagingService.pendingSave = false;
			PrefsHelper.storeFlag(contextRef.get(), EqMessagingService.pendingSave);
			if (AppConfig.resetOnLoad) {
				EqUtils.updateFlag(false);
			}
			// Element [0] of the result is the save outcome. With skipSave set, nothing is written
			// and the result is still true.
			if (!EqMainActivity.skipSave && !EqUtils.saveOverlays(contextRef.get(), "eqData", EqMessagingService.overlays, null,
					"OLDER_THAN_ONE_DAY")[0]) {
				EqMessagingService.pendingSave = true;
			} else {
				success = true;
			}
			EqMessagingService.releaseSemaphore();
		}

		// Return whether the new data was handled
		return success;
	}

	/**
	 * Same flow as fetchViaOkHttp, using HttpURLConnection with explicit timeouts.
	 */
	private Boolean fetchViaHttpUrlConnection() {
		AppConfig.isBillingChecked = false;
		HttpURLConnection urlConnection = null;
		try {
			// Create a URL object for the request
			URL url = new URL(requestParams[0]);
			urlConnection = (HttpURLConnection) url.openConnection();
			// 60000 ms = 60 s for both reading and connecting.
			urlConnection.setReadTimeout(60000); // Set read timeout
			urlConnection.setConnectTimeout(60000); // Set connect timeout

			// Set request method and handle POST requests if necessary
			if (requestParams[1].equals("")) {
				urlConnection.setRequestMethod("GET");
				urlConnection.connect();
			} else {
				urlConnection.setRequestMethod("POST");
				urlConnection.setDoOutput(true);
				urlConnection.setDoInput(true);
				urlConnection.setUseCaches(false);
				BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(urlConnection.getOutputStream(), StandardCharsets.UTF_8));
				// The payload follows "json=" without URL encoding, unlike the OkHttp path.
				writer.write("json=" + requestParams[1]);
				writer.flush();
				writer.close();
				Log.e("SERVER", "WORKED Read Json POST:");
			}

			int responseCode = urlConnection.getResponseCode();
			// Handle the response code and save the response stream to a temporary file
			InputStream in = urlConnection.getInputStream();
			try {
				// Only exactly 200 is saved here, whereas isSuccessful on the OkHttp path accepts
				// any 2xx.
				if (responseCode == HttpURLConnection.HTTP_OK && in != null) {
					if (this.contextRef.get() == null) {
						return false;
					}
					File tempFile = new File(this.contextRef.get().getFilesDir(), "jsonTemp");
					copyStreamToFile(in, tempFile); // Copy response stream to file

				}
			} catch (Exception e) {
				Log.e("Buffer Error", "Error converting result " + e.toString());
			}
		} catch (IOException e) {
			e.printStackTrace(); // Handle IO exceptions
		} finally {
			if (urlConnection != null) {
				// Runs after the copy has finished, because the stream is fully read inside the
				// try.
				urlConnection.disconnect(); // Ensure the connection is closed
			}
		}

		// Initialize variables for processing JSON data
		boolean success = false;
		boolean refresh = false;
		boolean locked = false;
		FileInputStream fileInputStream = null;
		JsonReader reader = null;

		try {
			// Open a FileInputStream to read the temporary file containing JSON data
			if (this.contextRef.get() == null) {
				return false;
			}
			fileInputStream = this.contextRef.get().openFileInput("jsonTemp");
			// Wrap the stream in a UTF-8 reader
			InputStreamReader isr = new InputStreamReader(fileInputStream, StandardCharsets.UTF_8);
			// Create a JsonReader for streaming JSON data
			reader = new JsonReader(isr);
			// Begin reading the JSON object
			reader.beginObject();
			EqMessagingService.acquireSemaphore();
			locked = true;

			// Loop through the JSON object and extract data
			while (reader.hasNext() && !isCancelled()) {
				String element = reader.nextName();
				if (element.equals("quakeArr")) {
					reader.beginArray();
					while (reader.hasNext() && !isCancelled()) {
						// Create a new EqDataStruct object to hold the earthquake data
						EqDataStruct singleReading = new EqDataStruct();

						reader.beginObject();
						while (reader.hasNext() && !isCancelled()) {
							// Clear the overlays list if it's the first time
							if (!refresh) {
								if (EqMessagingService.overlays == null) {
									EqMessagingService.initOverlayList();
								} else {
									try {
										EqMessagingService.overlays.clear();
										// Notify the adapter that data has changed if it's not null
										if (EqMainActivity.instance != null && Looper.myLooper() != null && Looper.getMainLooper() != null) {
											if (Looper.myLooper() == Looper.getMainLooper()) {
												if (EqMainActivity.instance.listFragment != null) {
													if (EqMainActivity.instance.listFragment.adapter != null) {
														EqMainActivity.instance.listFragment.adapter.notifyDataSetChanged();
													}
												}
											} else {
												EqMainActivity.instance.runOnUiThread(new Runnable() {
													@Override
													public void run() {
														if (EqMainActivity.instance.listFragment != null) {
															if (EqMainActivity.instance.listFragment.adapter != null) {
																EqMainActivity.instance.listFragment.adapter.notifyDataSetChanged();
															}
														}
													}
												});
											}
										}
									} catch (Exception e) {
										e.printStackTrace();
									}
								}
								refresh = true; // Set refresh flag to true
							}

							// Read the name of the JSON element
							String elementDetail = reader.nextName();

							// Handle different elements in the JSON object
							boolean isNonEmpty = false; // Flag to indicate if the JSON data is non-empty
							if (elementDetail.equals("action")) {
								reader.nextString();
							} else if (elementDetail.equals("data")) {
								reader.beginObject();
								while (reader.hasNext()) {
									String fieldName = reader.nextName();
									if (fieldName.equals("type")) {
										String type = reader.nextString();
										if (type.equals("empty")) {
											continue;
										} else if (type.equals("error")) {
											AppConfig.isBillingChecked = true; // Mark the response as an error
										} else {
											singleReading.type = type; // Store non-empty data type
											isNonEmpty = true; // Mark as non-empty
										}
									} else if (fieldName.equals("id") && !AppConfig.isBillingChecked && isNonEmpty) {
										singleReading.id = reader.nextLong(); // Store non-empty id
									} else if (fieldName.equals("properties") && !AppConfig.isBillingChecked && isNonEmpty) {
										// Extract detailed properties of the earthquake event
										reader.beginObject();
										while (reader.hasNext()) {
											String propertyName = reader.nextName();
											switch (propertyName) {
												case "lastupdate":
													reader.nextString(); // Skip update time
													break;
												case "magtype":
													singleReading.magtype = reader.nextString();
													break;
												case "lon":
													singleReading.lon = reader.nextDouble();
													break;
												case "auth":
													singleReading.auth = reader.nextString();
													break;
												case "lat":
													singleReading.lat = reader.nextDouble();
													break;
												case "depth":
													singleReading.depth = reader.nextDouble();
													break;
												case "mag":
													singleReading.mag = reader.nextDouble();
													break;
												case "magIni":
													singleReading.magIni = reader.nextDouble();
													break;
												case "time":
													singleReading.time = DateFormatter.parseDate(reader.nextString(), "yyyy-MM-dd HH:mm:ss");
													break;
												case "flynn_region":
													if (!singleReading.auth.equals("")) {
														singleReading.flynn_region = EqUtils.normalizeRegion(reader.nextString());
													} else {
														singleReading.flynn_region = reader.nextString();
													}
													singleReading.flynn_region = EqUtils.translateRegion(singleReading.flynn_region, this.contextRef.get()); // Format flynn_region
													break;
												default:
													break;
											}
										}
										reader.endObject();
									}
								}
								reader.endObject();
							}

							// If the JSON data is non-empty and not cancelled, process the singleReading
							if (!AppConfig.isBillingChecked && isNonEmpty && !isCancelled()) {
								singleReading = EqUtils.prepareReading(singleReading);
								if (this.contextRef.get() == null) {
									return false;
								}
								if (EqUtils.isEventAccepted(this.contextRef.get(), singleReading)) {
									if (AppConfig.isMoonEnabled) {
										double[] moonParams = MoonPositionCalculator.calculate(this.contextRef.get(), singleReading);
										if (Double.compare(moonParams[0], 1.0) == 0) {
											singleReading.isMoon = (int) moonParams[0];
											singleReading.moonElevation = moonParams[1];
										} else {
											singleReading.isMoon = -1;
										}
									} else {
										singleReading.isMoon = -1; // Default value when no moon data is computed
									}
									EqMessagingService.overlays.add(new MyOverlay(singleReading)); // Add the reading to the overlays list
								}
							}

						}
						reader.endObject(); // Close the current JSON object
					}
					reader.endArray(); // Close the array
				}
			}
			reader.endObject(); // Close the main JSON object
		} catch (IOException | OutOfMemoryError e) {
			e.printStackTrace(); // Handle exceptions
			refresh = false; // a cut response is not stored
		} catch (IllegalStateException e) {
			e.printStackTrace(); // Handle unexpected JSON structure
			refresh = false;
		} catch (RuntimeException | Error e) {
			// Drop the temporary file before passing on unexpected failures
			if (this.contextRef.get() == null) {
				return false;
			}
			new File(this.contextRef.get().getFilesDir(), "jsonTemp").delete();
			throw e;
		} finally {
			// Released only when taken above, once, on every path.
			if (locked) {
				EqMessagingService.releaseSemaphore();
			}
			// Ensure resources are closed properly
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (fileInputStream != null) {
				try {
					fileInputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		// Clean up temporary file
		if (this.contextRef.get() == null) {
			return false;
		}
		File tempFile = new File(this.contextRef.get().getFilesDir(), "jsonTemp");
		tempFile.delete();

		// Store the newly read data
		if (refresh && !isCancelled()) {
			if (this.contextRef.get() == null) {
				return false;
			}
			EqMessagingService.acquireSemaphore();
			EqMessagingService.pendingSave = false;
			PrefsHelper.storeFlag(this.contextRef.get(), EqMessagingService.pendingSave);
			if (AppConfig.resetOnLoad) {
				EqUtils.updateFlag(false);
			}
			if (!EqMainActivity.skipSave && !EqUtils.saveOverlays(this.contextRef.get(), "eqData", EqMessagingService.overlays, null,
					"OLDER_THAN_ONE_DAY")[0]) {
				EqMessagingService.pendingSave = true;
			} else {
				success = true;
			}
			EqMessagingService.releaseSemaphore();
		}

		// Return whether the new data was handled
		return success;
	}

	@Override
    protected Boolean doInBackground(String... urls) {
		// The urls argument is ignored; the URL and payload come from requestParams.
		return fetchData();
	}

	@Override
	protected void onPostExecute(Boolean refresh) {
		super.onPostExecute(refresh);
		// Runs on the main thread only when the task was not cancelled, and hands the result on to
		// the callback.
		AppConfig.isElevationShown = true;

		if(this.callback != null){
			this.callback.onResult(refresh);
		}
	}

	@Override
    protected void onCancelled() {
		// Runs on the main thread in place of onPostExecute when the task was cancelled.
		super.onCancelled();
		if(this.callback != null){
			this.callback.onCancelled();
		}
	}

	@Override
    protected void onPreExecute() {
		super.onPreExecute();
		// Runs on the main thread before doInBackground starts.
		AppConfig.isRated = true;
		if(this.callback != null){
			this.callback.onStarted();
		}
	}
	

}
