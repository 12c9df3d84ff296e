/*
 * Serves as the app's root activity. onCreate relaunches the app when the shared
 * GlobalSettings.activeViews map is missing. Otherwise it builds a CustomMainView holder, puts the
 * view controller named by the launch intent into it, and may lay a splash image over it. It also
 * wires billing and push-notification callbacks. onActivityResult takes every result from barcode,
 * gallery, camera and image-editor activities, saves images under the form's folder and hands them
 * back through the picker settings or adapter held in GlobalSettings. Keyboard show and hide is
 * caught through a global layout listener, and the splash is removed later through
 * hideSplashScreen.
 */
package com.minevel.Main;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapFactory.Options;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.minevel.CoreServices.ACoreServices;
import com.minevel.CoreServices.CoreGlobalSettings;
import com.minevel.CoreServices.DebugClass;
import com.minevel.DataBackupEngine.DataBackupService;
import com.minevel.DataManagement.DataRequest;
import com.minevel.DataManagement.HudManager;
import com.minevel.DiskCache.DiskLruImageCache;
import com.minevel.Dolphin.R;
import com.minevel.GenericViews.GenericViewController;
import com.minevel.GenericViews.WebViewController;
import com.minevel.PushNotifications.APCPNObject;
import com.minevel.PushNotifications.APCPushNotifications;
import com.minevel.Utilities.ActionManager;
import com.minevel.Utilities.ImageManager;
import com.minevel.Utilities.ImageUtilities;
import com.minevel.Utilities.UtilitiesClass;
import com.minevel.Utilities.xActionManager;
import com.minevel.Views.CustomMainView;
import com.minevel.Views.ResetDialog;
import com.aviary.android.feather.FeatherActivity;
import com.facebook.Session;
import com.makeramen.RoundedImageView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.concurrent.ExecutionException;

import net.robotmedia.billing.BillingController;
import net.robotmedia.billing.BillingRequest;
import net.robotmedia.billing.helper.AbstractBillingObserver;

/**
 * Root activity that holds the shared view stack and reacts to push notifications. Most of its
 * state lives in static GlobalSettings fields, so another screen must set those fields before it
 * starts an activity whose result lands here.
 */
@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class MainActivity extends BaseActivity implements APCPushNotifications.OnPushNotificationReceivedListener {

	/**
	 * Only created when GlobalSettings.startApp is true. hideSplashScreen nulls it again once the
	 * fade-out ends, so a non-null value means the splash is still showing.
	 */
	private RoundedImageView splashScreen = null;
	/**
	 * Keyboard height from the last layout pass, starting at 0. checkHeightDifference compares
	 * against it so it acts only when the visible height really changes.
	 */
	private int mLastHeightDifferece;
	/**
	 * Created only when a view controller came from the launch intent, so onDestroy may unregister
	 * a null observer.
	 */
	private AbstractBillingObserver mBillingObserver;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		/** Called when the activity is first created. */

		requestWindowFeature(Window.FEATURE_NO_TITLE);

		super.onCreate(savedInstanceState);

		// A null activeViews map means the shared app state is gone, for example after the process
		// was restarted. The app's own launch intent is started and this instance finishes instead
		// of building a screen from empty state.
		if (GlobalSettings.activeViews == null) {
			startActivity(getPackageManager().getLaunchIntentForPackage(getApplicationContext().getPackageName()));
			finish();
		} else {
			// The fragment manager is stored globally so that dialogs shown from other classes,
			// such as the reset dialog in onKeyUp, can reach it.
			CoreGlobalSettings.setFragmentManager(getSupportFragmentManager());
			
			registerPushNotification();

			if (!catalystMode) {

				// Orientation is locked to 1 when the splash file name marks a landscape tablet
				// image, or when a tablet allows landscape only. Otherwise it is locked to 2.
				// These are the same codes hideSplashScreen uses for landscape-only and
				// portrait-only, and it unlocks them after the splash.
				if ((GlobalSettings.spli != null && GlobalSettings.spli.endsWith("Default-Landscape~ipad.png"))
						|| (GlobalSettings.deviceIsTablet && GlobalSettings.landscapeAllowed && !GlobalSettings.portraitAllowed))
					UtilitiesClass.setOrientation(MainActivity.this, 1);
				else
					UtilitiesClass.setOrientation(MainActivity.this, 2);
			}

			// The stack starts empty on every create. Only the intent's controller, if any, is
			// pushed here.
			viewStack = new ArrayList<GenericViewController>();

			holder = new CustomMainView(this);
			holder.setBackgroundColor(Color.WHITE);
			holder.setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

			// Every layout pass of the holder runs the keyboard check. This is how a soft keyboard
			// opening or closing is detected.
			holder.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
				public void onGlobalLayout() {
					checkHeightDifference();
				}
			});

			Intent intent = getIntent();

			// viewType names the controller class to build. The whole intent is passed along so
			// the controller can read its own extras.
			if (intent.getStringExtra("viewType") != null) {
				GenericViewController gvc = UtilitiesClass.getViewControllerOfType(this, intent.getStringExtra("viewType"), intent);

				viewStack.add(gvc);
				holder.addView(gvc);
			}

			if (GlobalSettings.startApp) {

				UtilitiesClass.statusBar(MainActivity.this, false);

				// The splash is added after the view controller, so it is drawn on top and covers
				// it until hideSplashScreen fades it out.
				splashScreen = new RoundedImageView(this);
				splashScreen.setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
				splashScreen.setClickable(false);
				splashScreen.setBackgroundColor(Color.BLACK);

				try {
					// get() waits for the image task to finish, so onCreate blocks until the
					// splash bitmap is loaded. On interruption or a task failure the trace is
					// printed and the splash stays a plain black view.
					Bitmap bmp = new ImageUtilities().new imageNamed().execute(new ImageManager.ImageRequest(GlobalSettings.spli)).get();
					splashScreen.setImageBitmap(bmp);

					// The content mode is applied only when both the mode and the bitmap exist,
					// because it needs the bitmap's width and height.
					if (GlobalSettings.splicm != null && bmp != null)
						ImageUtilities.setContentMode(GlobalSettings.splicm, splashScreen, bmp.getWidth(), bmp.getHeight());
				} catch (InterruptedException e) {
					e.printStackTrace();
				} catch (ExecutionException e) {
					e.printStackTrace();
				}

				holder.addView(splashScreen);

			} else
				UtilitiesClass.statusBar(MainActivity.this, GlobalSettings.statusBar);

			// The holder is set as content before the controller's initialize runs below, so the
			// controller starts inside an attached view tree.
			setContentView(holder);

			// Billing is only wired up when the intent produced a view controller. Without one
			// there is no screen to show purchase results on.
			if (viewStack.size() > 0) {

				mBillingObserver = new AbstractBillingObserver(this) {

					@Override
					public void onBillingChecked(boolean supported) {
						if (supported) {
							// These flags are only ever set true here. A "not supported" answer
							// leaves whatever value was there before.
							GlobalSettings.billingEnabled = true;
						}
					}

					@Override
					public void onSubscriptionChecked(boolean supported) {
						if (supported) {
							GlobalSettings.subscriptionBillingEnabled = true;
						}
					}

					@Override
					public void onPurchaseStateChangedCustom(String productID, String signature, String signedData) {
						// Each purchase state change is sent as a "checkreceipt" action carrying
						// the product and signed data. The regular HUD is shown on the current
						// view while it runs.
						HashMap<String, Object> xAction = new HashMap<String, Object>();
						xAction.put("act", "checkreceipt");
						xAction.put("appId", ACoreServices.getAppID());
						xAction.put("product", productID);
						xAction.put("signature", signature);
						xAction.put("signedData", signedData);

						xActionManager.getInstance().postXActionWithData(xAction, GlobalSettings.currentView, DataRequest.APSHudType.kAPSHudTypeRegular);
					}

					@Override
					public void onRequestPurchaseResponse(String itemId, BillingRequest.ResponseCode response) {
						switch (response) {
						case RESULT_OK:
							break;
						default:
							// Any response other than RESULT_OK drops the pending store action, so
							// a failed or cancelled purchase leaves nothing waiting to run.
							GlobalSettings.storeAction = null;
							break;

						}
					}

					@Override
					public void onTransactionsRestored() {
						super.onTransactionsRestored();

						// The HUD shown while restoring is hidden before the alert, so the two are
						// not on screen together.
						HudManager.getInstance().hideHud();

						GlobalSettings.currentView.alert_(new ArrayList<>(Arrays.asList(GenericViewController.localizedString("All products have been restored!"))));
					}

					@Override
					public void onFailedTransactionsRestored() {
						HudManager.getInstance().hideHud();

						GlobalSettings.currentView.alert_(new ArrayList<>(Arrays.asList(GenericViewController
								.localizedString("Unable to restore your products at this time, please try again later!"))));
					}
				};

				// The observer is registered before the two support checks, so their answers reach
				// onBillingChecked and onSubscriptionChecked.
				BillingController.registerObserver(mBillingObserver);
				BillingController.checkBillingSupported(this);
				BillingController.checkSubscriptionSupported(this);

				// Only the first stacked controller is initialized. It is the one built from the
				// intent.
				viewStack.get(0).initialize();
			}

		}
	}

	@Override
	public boolean onKeyUp(int keycode, KeyEvent e) {
		boolean rv = false;

		// The menu key is always consumed, returning true, whether or not test mode shows the
		// reset dialog. Every other key goes to the default handling.
		if (keycode == KeyEvent.KEYCODE_MENU) {

			if (GlobalSettings.testMode) {

				try {
					// Showing the dialog can throw, for example when the fragment manager has
					// already saved its state. Any exception is printed and the key is still
					// treated as handled.
					ResetDialog.getInstance().show(CoreGlobalSettings.getFragmentManager(), "resetdialog");
				}
				catch(Exception ex)
				{
					ex.printStackTrace();
				}

			}
	
			rv = true;
		} else {
			rv = super.onKeyUp(keycode, e);
		}

		return rv;

	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent me) {
		// Forward touches to the web view's gesture detector, if it has one.
		if (GlobalSettings.currentView instanceof WebViewController && ((WebViewController) GlobalSettings.currentView).detector != null)
			((WebViewController) GlobalSettings.currentView).detector.onTouchEvent(me);

		// The detector's return value is ignored, so the event always continues through normal
		// dispatch as well.
		return super.dispatchTouchEvent(me);
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Every result is first passed to the Facebook session, whatever the request code. The
		// switch then handles only the codes the app itself started.
		DebugClass.Log("requestCode MainActivity: " + requestCode);

		// Call Facebook
		Session.getActiveSession().onActivityResult(this, requestCode, resultCode, data);

		switch (requestCode) {
		// Request 0 is a barcode scan. The scanner object stored in GlobalSettings processes the
		// result itself.
		case 0: {
			// Call the barcode processResult method
			GlobalSettings.codeScanActivity.processResult(resultCode, data);
			break;
		}

		// Request 1 is a gallery pick for imagePickerControllerSettings, a list where index 0 is
		// the form gid, index 1 the key and index 2 the size limit parsed as an integer.
		case 1: {
			if (data != null) {
				Uri selectedImageUri = data.getData();
				if (selectedImageUri != null) {
					Bitmap bitmap1 = null;

					String[] filePathColumn = { android.provider.MediaStore.Images.Media.DATA };

					// The picked content URI is turned into a file path through the MediaStore
					// DATA column, because BitmapFactory.decodeFile below needs a path.
					Cursor cursor = getContentResolver().query(selectedImageUri, filePathColumn, null, null, null);
					cursor.moveToFirst();

					int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
					String picturePath = cursor.getString(columnIndex);
					cursor.close();

					if (picturePath != null) {

						// Images are stored as files dir + "form-<gid>/<key>.jpg". For gid "7" and
						// key "photo" that is ".../form-7/photo.jpg". mkdirs creates the folder
						// first so the stream can open.
						String imageDirectory = CoreGlobalSettings.getIntFilesDir() + "form-" + GlobalSettings.imagePickerControllerSettings.get(0) + "/";

						File test = new File(imageDirectory);
						test.mkdirs();

						imageDirectory = imageDirectory + GlobalSettings.imagePickerControllerSettings.get(1) + ".jpg";

						Options opt = new Options();

						opt.inDither = false;
						opt.inPurgeable = true;
						opt.inInputShareable = true;
						opt.inTempStorage = new byte[1024];

						// The first decode only reads the dimensions into opt. The helper then
						// works from them and the limit, and its outWidth and outHeight are used
						// as the final scaled size.
						opt.inJustDecodeBounds = true;
						BitmapFactory.decodeFile(picturePath.trim(), opt);
						ImageUtilities.calculateInSampleRatioSize(opt, Integer.parseInt(GlobalSettings.imagePickerControllerSettings.get(2)));

						int newWidth = opt.outWidth;
						int newHeight = opt.outHeight;
						// The bounds flag must be cleared, or the second decode returns no bitmap.
						opt.inJustDecodeBounds = false;

						Bitmap bitmap = BitmapFactory.decodeFile(picturePath.trim(), opt);
						bitmap1 = Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, true);

						try {
							FileOutputStream out = new FileOutputStream(imageDirectory);
							// PNG is lossless, so compress ignores the 80 quality value. The file
							// keeps its .jpg name regardless.
							bitmap1.compress(Bitmap.CompressFormat.PNG, 80, out);
							out.close();
						} catch (Exception e) {
							DebugClass.Log("Saved picked image error: " + e);
						}

						// Records the saved image under gid and key as a form image so the form
						// can find it.
						UtilitiesClass.putDataToGID(GlobalSettings.imagePickerControllerSettings.get(0), GlobalSettings.imagePickerControllerSettings.get(1),
								UtilitiesClass.FORM_IMAGE);

						try {
							// Listeners for "formImageChanged" get the gid and key so they can
							// reload that image. Any failure while sending is swallowed.
							Intent intent = new Intent("formImageChanged");
							intent.putExtra("gid", GlobalSettings.imagePickerControllerSettings.get(0));
							intent.putExtra("gkey", GlobalSettings.imagePickerControllerSettings.get(1));

							LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
						} catch (Exception e) {

						}

						GlobalSettings.imagePickerControllerSettings = null;
					}
				}
			}

			// The settings are cleared on every path, including a cancelled pick with null data,
			// so the next picker starts fresh.
			GlobalSettings.imagePickerControllerSettings = null;
			break;
		}
		// Request 2 is a camera capture. The bitmap arrives in the extras under "data" and is
		// saved with the same folder and key rules as request 1.
		case 2: {
			if (data != null && data.getExtras() != null) {

				Bitmap bitmap = (Bitmap) data.getExtras().get("data");

				String imageDirectory = CoreGlobalSettings.getIntFilesDir() + "form-" + GlobalSettings.imagePickerControllerSettings.get(0) + "/";

				File test = new File(imageDirectory);
				test.mkdirs();

				imageDirectory = imageDirectory + GlobalSettings.imagePickerControllerSettings.get(1) + ".jpg";

				Options opt = new Options();
				// Nothing is decoded here. opt only carries the bitmap's size into the helper, and
				// its outWidth and outHeight are then read back as the scaled size.
				opt.outHeight = bitmap.getHeight();
				opt.outWidth = bitmap.getWidth();

				ImageUtilities.calculateInSampleRatioSize(opt, Integer.parseInt(GlobalSettings.imagePickerControllerSettings.get(2)));

				bitmap = Bitmap.createScaledBitmap(bitmap, opt.outWidth, opt.outHeight, true);

				try {
					FileOutputStream out = new FileOutputStream(imageDirectory);
					bitmap.compress(Bitmap.CompressFormat.PNG, 80, out);
					out.close();
				} catch (Exception e) {
					DebugClass.Log("Saved picked image error: " + e);
				}

				UtilitiesClass.putDataToGID(GlobalSettings.imagePickerControllerSettings.get(0), GlobalSettings.imagePickerControllerSettings.get(1), UtilitiesClass.FORM_IMAGE);

				try {
					Intent intent = new Intent("formImageChanged");
					intent.putExtra("gid", GlobalSettings.imagePickerControllerSettings.get(0));
					intent.putExtra("gkey", GlobalSettings.imagePickerControllerSettings.get(1));

					LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
				} catch (Exception e) {

				}

				GlobalSettings.imagePickerControllerSettings = null;
			}

			GlobalSettings.imagePickerControllerSettings = null;
			break;
		}
		// Request 3 is the image editor's result for the picker adapter. Both request 11 and
		// request 21 start it.
		case 3: {
			if (data != null) {

				Uri imageFileUri = data.getData();

				Options opt = new Options();
				opt.inDither = false;
				opt.inPurgeable = true;
				opt.inInputShareable = true;
				opt.inTempStorage = new byte[1024];

				Bitmap bitmap = BitmapFactory.decodeFile(imageFileUri.getPath().trim(), opt);

				// params is the adapter's settings map. Its gid, key and optional irw and irh
				// values decide where the file goes and how it is sized.
				HashMap<String, Object> params = GlobalSettings.imagePickerAdapter.imagePickerSettings;

				String imageDirectory = CoreGlobalSettings.getIntFilesDir() + "form-" + GenericViewController.getString(GlobalSettings.imagePickerAdapter.imagePickerSettings, "gid") + "/";

				File test = new File(imageDirectory);
				test.mkdirs();

				imageDirectory = imageDirectory + GenericViewController.getVarValueString(params, params, "key", "default") + ".jpg";

				// Any older file at this path is deleted before the edited image is written.
				File oldFile = new File(imageDirectory);
				oldFile.delete();

				// The image is resized only when both irw and irh are set. With just one of them,
				// the edited size is kept.
				if (GenericViewController.getVarValueInteger(params, params, "irw", -1) != -1 && GenericViewController.getVarValueInteger(params, params, "irh", -1) != -1)
					bitmap = Bitmap.createScaledBitmap(bitmap, GenericViewController.getInteger(params, "irw"), GenericViewController.getInteger(params, "irh"), true);

				try {
					FileOutputStream out = new FileOutputStream(imageDirectory);
					bitmap.compress(Bitmap.CompressFormat.PNG, 80, out);
					out.close();
				} catch (Exception e) {
					DebugClass.Log("Saved picked image error: " + e);
				}

				UtilitiesClass.putDataToGID(GenericViewController.getString(GlobalSettings.imagePickerAdapter.imagePickerSettings, "gid"), GenericViewController.getVarValueString(
						params, params, "key", "default"), UtilitiesClass.FORM_IMAGE);

				// Marking the settings "saved" and notifying the adapter lets its list show the
				// new image. The settings are cleared before performActionImagePicker runs its
				// follow-up action.
				params.put("saved", "yes");

				GlobalSettings.imagePickerAdapter.notifyDataSetChanged();
				GlobalSettings.imagePickerAdapter.imagePickerSettings = null;
				GlobalSettings.imagePickerAdapter.performActionImagePicker();
			}
			// The adapter reference is cleared even when the editor returned no data.
			GlobalSettings.imagePickerAdapter = null;
			break;
		}
		// Request 4 returns an edited image that is sent on. The whole file is read into a byte
		// array sized to the file length and attached as "image" to the pending request before it
		// navigates.
		case 4: {
			if (data != null) {
				try {
					Uri imageFileUri = data.getData();
					DebugClass.Log("photouri: " + imageFileUri.getPath());

					HashMap<String, Object> copyData = new HashMap<String, Object>();

					File file = new File(imageFileUri.getPath());
					byte[] dataAttached = new byte[(int) file.length()];

					FileInputStream fis = new FileInputStream(file);

					fis.read(dataAttached);
					fis.close();

					copyData.put("image", dataAttached);

					GlobalSettings.aviaryEditSend.request.data = copyData;

					GlobalSettings.aviaryEditSend.navigate();
					GlobalSettings.aviaryEditSend = null;
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			// Cleared on every path, and the temp file is always deleted, so a failed or cancelled
			// edit leaves no pending send behind.
			GlobalSettings.aviaryEditSend = null;

			deleteFile("aviarytemp.tmp");
			break;
		}
		// Request 5 returns an edited image for sharing. It is stored in the image cache under the
		// name "aviarytemp.tmp", and the share item refers to it by that name.
		case 5: {
			if (data != null) {

				Uri imageFileUri = data.getData();

				Options opt = new Options();
				opt.inDither = false;
				opt.inPurgeable = true;
				opt.inInputShareable = true;
				opt.inTempStorage = new byte[1024];

				Bitmap bitmap = BitmapFactory.decodeFile(imageFileUri.getPath().trim(), opt);

				try {
					// The earlier cache entry, keyed by the SHA of the name, is removed first so
					// the share uses the new image. A failed removal is ignored.
					DiskLruImageCache.getInstance().removeFile(DiskLruImageCache.convertToSHA("aviarytemp.tmp"));
				} catch (Exception e) {
				}

				ImageUtilities.insertImage("aviarytemp.tmp", bitmap);

				HashMap<String, Object> shareItem = new HashMap<String, Object>();
				shareItem.put("itemimage", "aviarytemp.tmp");

				shareItem.put("provider", (GlobalSettings.editshareService != null ? GlobalSettings.editshareService : null));
				shareItem.put("itemType", "image");

				// A provider of null is passed on as is when no share service was chosen.
				GlobalSettings.userManager.loginAndExecuteShare(shareItem);
				GlobalSettings.editshareService = null;
			}

			// Deleting the temp file runs even when the edit was cancelled.
			deleteFile("aviarytemp.tmp");
			break;
		}
		// Request 11 is a gallery pick for the image picker adapter. Its settings choose between
		// editing first, when "ie" is "yes", and saving directly.
		case 11: {
			if (data != null) {
				Uri selectedImageUri = data.getData();
				if (selectedImageUri != null) {
					Bitmap bitmap1 = null;

					String[] filePathColumn = { android.provider.MediaStore.Images.Media.DATA };

					Cursor cursor = getContentResolver().query(selectedImageUri, filePathColumn, null, null, null);
					cursor.moveToFirst();

					int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
					String picturePath = cursor.getString(columnIndex);
					cursor.close();

					if (picturePath != null) {

						HashMap<String, Object> params = GlobalSettings.imagePickerAdapter.imagePickerSettings;

						String imageDirectory = CoreGlobalSettings.getIntFilesDir() + "form-" + GenericViewController.getString(GlobalSettings.imagePickerAdapter.imagePickerSettings, "gid") + "/";

						File test = new File(imageDirectory);
						test.mkdirs();

						imageDirectory = imageDirectory + GenericViewController.getVarValueString(params, params, "key", "default") + ".jpg";

						if (GenericViewController.getVarValueString(GlobalSettings.imagePickerAdapter.imagePickerSettings, GlobalSettings.imagePickerAdapter.imagePickerSettings, "ie", "no")
								.equals("yes")) {

							// When "soi" is "yes", the untouched picked file is copied byte for
							// byte in 1 KB chunks to "<key>.jpg-original" and recorded as its own
							// form image next to the edited one.
							if (GenericViewController.getVarValueString(GlobalSettings.imagePickerAdapter.imagePickerSettings, GlobalSettings.imagePickerAdapter.imagePickerSettings, "soi", "no")
									.equals("yes")) {
								try {
									FileInputStream in = new FileInputStream(picturePath);
									FileOutputStream out = new FileOutputStream(imageDirectory + "-original");

									byte[] buf = new byte[1024];
									int len;
									while ((len = in.read(buf)) != -1) {
										out.write(buf, 0, len);
									}

									in.close();

									out.flush();
									out.close();

								} catch (Exception e) {
									DebugClass.Log("SOI error: " + e);
								}

								UtilitiesClass.putDataToGID(GenericViewController.getString(GlobalSettings.imagePickerAdapter.imagePickerSettings, "gid"), GenericViewController.getVarValueString(params,
										params, "key", "default")
										+ "-original", UtilitiesClass.FORM_IMAGE);
							}

							// The editor reads the picked URI and writes to the form image path,
							// with PNG output at quality 100. Its result comes back as request 3.
							Intent newIntent = new Intent(this, FeatherActivity.class);
							newIntent.setData(selectedImageUri);
							newIntent.putExtra("output", Uri.parse(imageDirectory));
							newIntent.putExtra("output-format", Bitmap.CompressFormat.PNG.name());
							newIntent.putExtra("output-quality", 100);
							newIntent.putExtra("effect-enable-fast-preview", true);

							if (GlobalSettings.imagePickerAdapter.getFiltersImagePicker() != null)
								newIntent.putExtra("tools-list", GlobalSettings.imagePickerAdapter.getFiltersImagePicker());

							// The break leaves the switch before the adapter is nulled, so request
							// 3 can still use it.
							startActivityForResult(newIntent, 3);
							// The editor's result (request 3) still needs the image picker adapter
							break;
						} else {
							Options opt = new Options();

							opt.inDither = false;
							opt.inPurgeable = true;
							opt.inInputShareable = true;
							opt.inTempStorage = new byte[1024];

							int newWidth, newHeight;

							// An "ir" limit triggers a bounds-only decode and a rescale, as in
							// request 1. Without one, the full image is decoded at its own size.
							if (GenericViewController.getVarValueInteger(params, params, "ir", -1) != -1) {
								opt.inJustDecodeBounds = true;
								BitmapFactory.decodeFile(picturePath.trim(), opt);
								ImageUtilities.calculateInSampleRatioSize(opt, GenericViewController.getInteger(params, "ir"));

								newWidth = opt.outWidth;
								newHeight = opt.outHeight;
								opt.inJustDecodeBounds = false;

								Bitmap bitmap = BitmapFactory.decodeFile(picturePath.trim(), opt);
								bitmap1 = Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, true);
							} else
								bitmap1 = BitmapFactory.decodeFile(picturePath.trim(), opt);

							try {
								FileOutputStream out = new FileOutputStream(imageDirectory);
								bitmap1.compress(Bitmap.CompressFormat.PNG, 80, out);
								out.close();
							} catch (Exception e) {
								DebugClass.Log("Saved picked image error: " + e);
							}

							UtilitiesClass.putDataToGID(GenericViewController.getString(GlobalSettings.imagePickerAdapter.imagePickerSettings, "gid"), GenericViewController.getVarValueString(params,
									params, "key", "default"), UtilitiesClass.FORM_IMAGE);

							params.put("saved", "yes");

							GlobalSettings.imagePickerAdapter.notifyDataSetChanged();
							GlobalSettings.imagePickerAdapter.imagePickerSettings = null;
							GlobalSettings.imagePickerAdapter.performActionImagePicker();
						}
					}
				}
			}

			GlobalSettings.imagePickerAdapter = null;
			break;
		}
		// Request 21 is a camera capture for the image picker adapter, using the extras thumbnail
		// under "data".
		case 21: {
			if (data != null && data.getExtras() != null) {

				Bitmap bitmap = (Bitmap) data.getExtras().get("data");

				HashMap<String, Object> params = GlobalSettings.imagePickerAdapter.imagePickerSettings;

				String imageDirectory = CoreGlobalSettings.getIntFilesDir() + "form-" + GenericViewController.getString(GlobalSettings.imagePickerAdapter.imagePickerSettings, "gid") + "/";

				File test = new File(imageDirectory);
				test.mkdirs();

				imageDirectory = imageDirectory + GenericViewController.getVarValueString(params, params, "key", "default") + ".jpg";

				// soi only decides whether the original copy is recorded in the form data. When
				// editing, the "-original" file is always written, because it is the editor's
				// input.
				boolean soi = GenericViewController.getVarValueString(GlobalSettings.imagePickerAdapter.imagePickerSettings, GlobalSettings.imagePickerAdapter.imagePickerSettings, "soi", "no")
						.equals("yes");

				if (GenericViewController.getVarValueString(GlobalSettings.imagePickerAdapter.imagePickerSettings, GlobalSettings.imagePickerAdapter.imagePickerSettings, "ie", "no").equals("yes")) {
					try {
						FileOutputStream out = new FileOutputStream(imageDirectory + "-original");
						// The original is written at quality 100, which again has no effect for
						// PNG.
						bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
						out.close();
					} catch (Exception e) {
						DebugClass.Log("SOI error: " + e);
					}

					if (soi)
						UtilitiesClass.putDataToGID(GenericViewController.getString(GlobalSettings.imagePickerAdapter.imagePickerSettings, "gid"), GenericViewController.getVarValueString(params,
								params, "key", "default")
								+ "-original", UtilitiesClass.FORM_IMAGE);

					Intent newIntent = new Intent(this, FeatherActivity.class);
					newIntent.setData(Uri.parse(imageDirectory + "-original"));
					newIntent.putExtra("output", Uri.parse(imageDirectory));
					newIntent.putExtra("output-format", Bitmap.CompressFormat.PNG.name());
					newIntent.putExtra("output-quality", 100);
					newIntent.putExtra("effect-enable-fast-preview", true);

					if (GlobalSettings.imagePickerAdapter.getFiltersImagePicker() != null)
						newIntent.putExtra("tools-list", GlobalSettings.imagePickerAdapter.getFiltersImagePicker());

					startActivityForResult(newIntent, 3);
					// The editor's result (request 3) still needs the image picker adapter
					break;
				} else {

					// Without an "ir" limit the thumbnail is saved at its camera size.
					if (GenericViewController.getVarValueInteger(params, params, "ir", -1) != -1) {
						Options opt = new Options();
						opt.outHeight = bitmap.getHeight();
						opt.outWidth = bitmap.getWidth();

						ImageUtilities.calculateInSampleRatioSize(opt, GenericViewController.getInteger(params, "ir"));

						bitmap = Bitmap.createScaledBitmap(bitmap, opt.outWidth, opt.outHeight, true);
					}

					try {
						FileOutputStream out = new FileOutputStream(imageDirectory);
						bitmap.compress(Bitmap.CompressFormat.PNG, 80, out);
						out.close();
					} catch (Exception e) {
						DebugClass.Log("Saved picked image error: " + e);
					}

					UtilitiesClass.putDataToGID(GenericViewController.getString(GlobalSettings.imagePickerAdapter.imagePickerSettings, "gid"), GenericViewController.getVarValueString(params, params,
							"key", "default"), UtilitiesClass.FORM_IMAGE);

					params.put("saved", "yes");

					GlobalSettings.imagePickerAdapter.notifyDataSetChanged();
					GlobalSettings.imagePickerAdapter.imagePickerSettings = null;
					GlobalSettings.imagePickerAdapter.performActionImagePicker();
				}

			}

			// Reached on every path except the editor launch above, which breaks out earlier.
			GlobalSettings.imagePickerAdapter = null;
			break;
		}

		}
	}

	@Override
	protected void onDestroy() {

		// A backup service request of type 0 is started on every destroy, before the billing and
		// dialog cleanup.
		Intent intent = new Intent(this, DataBackupService.class);
		intent.putExtra("requestType", 0);
		startService(intent);

		// The observer is unregistered so billing callbacks stop reaching a destroyed activity.
		BillingController.unregisterObserver(mBillingObserver);
		mBillingObserver = null;

		try {
			// The reset dialog may never have been shown or attached, so any failure while
			// dismissing it is ignored.
			ResetDialog.getInstance().dismiss();
		}
		catch(Exception e)
		{}
		
		super.onDestroy();
	}

	/**
	 * Does nothing when no splash is showing, so repeated calls are harmless. Otherwise it
	 * schedules the fade-out and reports "launchdone".
	 */
	public void hideSplashScreen() {

		if (splashScreen != null) {
			// Cleared at once so that a later onCreate skips the splash.
			GlobalSettings.startApp = false;

			final Animation myFadeOutAnimation = AnimationUtils.loadAnimation(this, R.anim.fadeoutanimation);
			myFadeOutAnimation.setAnimationListener(new Animation.AnimationListener() {

				@Override
				public void onAnimationStart(Animation animation) {
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					// The splash view is removed only after the fade ends, then the regular status
					// bar setting returns. The splash was shown with the status bar hidden.
					holder.removeView(splashScreen);

					UtilitiesClass.statusBar(MainActivity.this, GlobalSettings.statusBar);

					splashScreen = null;
				}
			});

			// splashTimeout is in seconds and postDelayed wants milliseconds. A timeout of 3 waits
			// 3000 ms before the fade starts.
			splashScreen.postDelayed(new Runnable() {
				@Override
				public void run() {
					splashScreen.startAnimation(myFadeOutAnimation);
					// The orientation lock from onCreate is replaced here. 0 is passed when both
					// orientations are allowed, 2 for portrait only and 1 for landscape only. With
					// neither allowed, the lock stays.
					if (GlobalSettings.portraitAllowed && GlobalSettings.landscapeAllowed)
						UtilitiesClass.setOrientation(MainActivity.this, 0);
					else if (GlobalSettings.portraitAllowed)
						UtilitiesClass.setOrientation(MainActivity.this, 2);
					else if (GlobalSettings.landscapeAllowed)
						UtilitiesClass.setOrientation(MainActivity.this, 1);
				}
			}, GlobalSettings.splashTimeout * 1000);

			// "launchdone" is posted at once with no HUD. It does not wait for the delayed fade.
			HashMap<String, Object> xAction = new HashMap<String, Object>();
			xAction.put("act", "launchdone");

			xActionManager.getInstance().postXActionWithData(xAction, GlobalSettings.currentView, DataRequest.APSHudType.kAPSHudTypeNone);
		}
	}

	// Resizes the holder when the soft keyboard appears or disappears.
	private void checkHeightDifference() {
		// r receives the part of the window not covered by the keyboard, so heightDifference is
		// the covered height. With a 1920 px root and a 1000 px visible frame it is 920.
		Rect r = new Rect();

		holder.getWindowVisibleDisplayFrame(r);
		int screenHeight = holder.getRootView().getHeight();
		int heightDifference = screenHeight - (r.bottom - r.top);

		// A difference over a third of the screen counts as a keyboard. For 1920 px the threshold
		// is 640, so 920 qualifies. The holder then grows to 1920 + 920 = 2840 and can scroll with
		// the keyboard height known.
		if ((heightDifference > (screenHeight / 3)) && (heightDifference != mLastHeightDifferece)) {
			holder.getLayoutParams().height = screenHeight + heightDifference;
			holder.enableMovement(true);
			holder.setKeyboardHeight(heightDifference);

			mLastHeightDifferece = heightDifference;

			// The status bar is forced on while the keyboard is open.
			UtilitiesClass.statusBar(MainActivity.this, true);
		} else if (heightDifference != mLastHeightDifferece) {
			holder.getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;
			holder.enableMovement(false);
			holder.scrollTo(0, 0);
			mLastHeightDifferece = heightDifference;

			UtilitiesClass.statusBar(MainActivity.this, GlobalSettings.statusBar);
		}
	}

	private void registerPushNotification() {
		// Push is set up only when push (apn) or test mode is on and the device is ready for it.
		if ((GlobalSettings.apn || GlobalSettings.testMode) && APCPushNotifications.checkDeviceReadyForPN()) {
			
			// The global pushRequested flag limits the prompt to once while the flag stays set,
			// even if this activity is created again.
			if (!GlobalSettings.pushRequested) {
				// Registration of push notifications

				GlobalSettings.pushRequested = true;

				// The user is asked only when push has been neither activated nor declined. Both
				// preferences default to "false" when absent.
				if (ACoreServices.getFromSharedPreferences("pushNotificationsActivated", "false").equals("false") && ACoreServices.getFromSharedPreferences("pushNotificationsDisabled", "false").equals("false")) {

					AlertDialog alertDialog = UtilitiesClass.generateAlertDialog(this);
					alertDialog.setCanceledOnTouchOutside(false);

					try {
						final PackageManager pm = getApplicationContext().getPackageManager();
						ApplicationInfo ai = pm.getApplicationInfo(getPackageName(), 0);

						// Test mode names the app by its installed label. If that lookup throws,
						// the package name is used. Otherwise the configured appName is shown.
						alertDialog.setMessage(GenericViewController.localizedString("Receive Push Notifications from") + " " + (GlobalSettings.testMode ? ai.loadLabel(pm).toString() : GlobalSettings.appName + " ?"));
					} catch (final Exception e) {
						alertDialog.setMessage(GenericViewController.localizedString("Receive Push Notifications from") + " " + (GlobalSettings.testMode ? getPackageName() : GlobalSettings.appName + " ?"));
					}

					alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, GenericViewController.localizedString("Yes"), new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							APCPushNotifications.register();
						}
					});

					// Pressing No and cancelling with back both unregister and store the refusal,
					// so the prompt is not shown again.
					alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, GenericViewController.localizedString("No"), new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							APCPushNotifications.unregisterAPN();
							ACoreServices.addToSharedPreferences("pushNotificationsDisabled", "true");
						}
					});

					alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
						
						@Override
						public void onCancel(DialogInterface arg0) {
							APCPushNotifications.unregisterAPN();
							ACoreServices.addToSharedPreferences("pushNotificationsDisabled", "true");							
						}
					});				

					// show() must come before the findViewById calls below, because the dialog's
					// message and button views only exist once it has been shown.
					alertDialog.show();

					((TextView) alertDialog.findViewById(android.R.id.message)).setTypeface(ACoreServices.fontNamed("default"));
					((TextView) alertDialog.findViewById(android.R.id.button1)).setTypeface(ACoreServices.fontNamed("default"));
					((TextView) alertDialog.findViewById(android.R.id.button2)).setTypeface(ACoreServices.fontNamed("default"));
				}
			}
			
			// The listener is set whenever push is enabled and ready, even when the prompt was
			// skipped.
			APCPushNotifications.setOnPushNotificationReceivedListener(this);
		}
	}

	@Override
	public void pushNotificationReceived(APCPNObject apcpnObject) {
		// All values are copied into final locals so the dialog click handlers can use them later.
		final String payload = apcpnObject.getPayload();
		final HashMap<String, Object> smartAction = apcpnObject.getSmartAction();
		final String apnid = apcpnObject.getApnid();
		final int dismissId = apcpnObject.getDimissId();
		final int state = apcpnObject.getState();

		// A smart action runs automatically only when its "auto" value is "yes". It defaults to
		// "no".
		boolean actionIsAutoExecutable = (smartAction != null && GenericViewController.getVarValueString(smartAction, smartAction, "auto", "no").equals("yes")) ? true : false;

		// State 0: the notification arrived while the app was active
		if (state == 0) {

			// A notification with no payload shows no dialog. Only an auto action, if any, is run
			// below.
			if (payload != null) {
				APCPushNotifications.vibrateNotification();

				AlertDialog alertDialog = UtilitiesClass.generateAlertDialog(this);
				alertDialog.setCancelable(false);
				alertDialog.setCanceledOnTouchOutside(false);

				alertDialog.setMessage(payload);
				alertDialog.setTitle(GenericViewController.localizedString("Notification"));

				// With no action, or one that runs by itself, the dialog offers only Dismiss.
				// Otherwise Ok runs the action on the first visible view, reports it as executed
				// while active, and dismisses the notification.
				if (smartAction == null || actionIsAutoExecutable) {
					alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, GenericViewController.localizedString("Dismiss"), new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							APCPushNotifications.dismissNotification(dismissId);
						}
					});
				} else {

					alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, GenericViewController.localizedString("Ok"), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							ActionManager.getInstance().performAction(ActionManager.actionFromDictionary(smartAction), firstVisibleView());
							APCPushNotifications.pnExecutedWhileActive(apnid);

							APCPushNotifications.dismissNotification(dismissId);
						}
					});

					alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, GenericViewController.localizedString("Dismiss"), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							APCPushNotifications.dismissNotification(dismissId);
						}
					});
				}

				alertDialog.show();

				((TextView) alertDialog.findViewById(android.R.id.message)).setTypeface(ACoreServices.fontNamed("default"));
				((TextView) alertDialog.findViewById(android.R.id.button1)).setTypeface(ACoreServices.fontNamed("default"));
				((TextView) alertDialog.findViewById(android.R.id.button2)).setTypeface(ACoreServices.fontNamed("default"));
			}

			// The auto action runs right away, independent of the dialog, and is reported as
			// executed while active.
			if (actionIsAutoExecutable) {
				ActionManager.getInstance().performAction(ActionManager.actionFromDictionary(smartAction), firstVisibleView());
				APCPushNotifications.pnExecutedWhileActive(apnid);
			}

		} else {
			// Any state other than 0 runs the smart action at once, with no dialog and no
			// executed-while-active report.
			ActionManager.getInstance().performAction(ActionManager.actionFromDictionary(smartAction), firstVisibleView());
		}

	}

	/**
	 * Returns the first controller whose activeView flag is set, in the map's iteration order, or
	 * null when none is active. Push actions use it as their target view.
	 */
	public GenericViewController firstVisibleView() {
		GenericViewController firstVisibleView = null;

		for (GenericViewController gvc : GlobalSettings.activeViews.values()) {
			if (gvc.activeView) {
				firstVisibleView = gvc;
				break;
			}
		}

		return firstVisibleView;
	}
}
