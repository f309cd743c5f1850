/*
 * Launcher screen that, on each resume, rereads the stored current and previous game entries,
 * posts to the server for its channel mapping, then picks what to show from the reply and those
 * entries. PostMMTask makes the request off the main thread. Its onPostExecute stores the parsed
 * list in CommonUtil.data and folds filter() and gotochange() into one two-digit code sent to
 * resultHandler. The tens digit (1 empty list, 2 first server filtered, 3 open) and the units
 * digit (0 same package or no old entry, 1 or 2 when the old entry differs, 9 no current entry)
 * choose what comes next: an exit dialog, a direct jump to UpdaterActivity, or start and
 * server-list buttons on the main_startgame layout. Several branches let the user switch
 * CommonUtil.gameversion to the old entry before moving on.
 */
package com.velverel.initerzhan;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.velverel.initerzhan.bean.VelverelGameversion;
import com.umeng.update.UmengDialogButtonListener;
import com.umeng.update.UmengUpdateAgent;

import java.util.ArrayList;
import java.util.HashMap;

import name.wwd.update.CommonUtil;
import name.wwd.update.HTTP;
import name.wwd.update.JsontrUtil;
import name.wwd.update.MyApplication;
import name.wwd.util.LhzUtil;

public class InitActivity extends Activity {
	Button btn_start;
	TextView menu_desc;
	Button btn_choice;
	Button btn_huodong;
	Button btn_guanwang;
	LinearLayout ll;
	Button btn_luntan;
	/**
	 * Current entry from LhzUtil.readTxt, read in onResume and expected as
	 * "versionCode:packageName"; null makes gotochange return 9.
	 */
	String erzhanTxt = null;
	/**
	 * Previous entry from LhzUtil.readOldTxt, same format; the play-old buttons load
	 * CommonUtil.gameversion from it, and null makes gotochange return 0.
	 */
	String erzhanOldTxt = null;

	/**
	 * Builder and shown dialog are kept in fields so onDestroy can dismiss whichever dialog is
	 * still on screen.
	 */
	AlertDialog.Builder dialog = null;
	AlertDialog alertdialog = null;
	/**
	 * Request started on each resume; onDestroy cancels it so no code reaches the handler after
	 * the activity is gone.
	 */
	PostMMTask pmt = null;

	/**
	 * Created on the main thread with no looper given, so it runs on the main looper; it receives
	 * the single code sent by PostMMTask.onPostExecute.
	 */
	Handler resultHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			// Dismisses any progress dialog held by LhzUtil before a branch opens its own UI.
			LhzUtil.closeDialog();
			// Units digit 9 means erzhanTxt was null; this is checked first, so 19, 29 and 39 all
			// end here whatever the server list said, and the dialog can't be cancelled, leaving
			// exit as the only way out.
			if (msg.what % 10 == 9) {
				dialog = new android.app.AlertDialog.Builder(InitActivity.this);
				dialog.setTitle(getString(R.string.warnning));
				dialog.setIcon(android.R.drawable.btn_star);
				TextView mtv = new TextView(InitActivity.this);
				mtv.setText(getString(R.string.server_error));
				mtv.setTextColor(Color.RED);
				mtv.setTextSize(20);
				dialog.setView(mtv);
				DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						finish();
					}
				};
				dialog.setPositiveButton(getString(R.string.exit), cancelListener);
				dialog.setCancelable(false);
				alertdialog = dialog.show();
				return;
			}
			// Tens digit 1 means the server list was empty (filter left i at 1), so codes 10, 11
			// and 12 show the store message and exit.
			if (msg.what / 10 == 1) {
                dialog = new android.app.AlertDialog.Builder(InitActivity.this);
                dialog.setTitle(getString(R.string.warnning));
                dialog.setIcon(android.R.drawable.btn_star);
                TextView mtv = new TextView(InitActivity.this);
                mtv.setText(getString(R.string.store));
                mtv.setTextColor(Color.RED);
                mtv.setTextSize(20);
                dialog.setView(mtv);
                DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();

                        finish();

                    }
                };
                dialog.setPositiveButton(getString(R.string.exit), cancelListener);
                dialog.setCancelable(false);
                alertdialog = dialog.show();
				return;

			} else {
				// Only codes with tens 2 or 3 and units 0, 1 or 2 get here. The current entry is
				// split on the colon, e.g. "5:a.b" gives version 5 and package a.b; a missing
				// colon or a non-numeric code throws, and LhzUtil.deleteShow runs instead of the
				// remaining setters.
				try {
					CommonUtil.gameversion = new VelverelGameversion();
					CommonUtil.gameversion.setVersionCode(Integer
							.parseInt(erzhanTxt.split(":")[0]));
					CommonUtil.gameversion.setPackageName(erzhanTxt
							.split(":")[1]); // 包名
				} catch (Exception e) {
					LhzUtil.deleteShow(InitActivity.this);
				}
				// Given the two checks above, the codes built in onPostExecute that reach this
				// switch are 20, 21, 22, 30, 31 and 32.
				switch (msg.what) { // 切换
				// Filtered list with no differing old entry: go straight to UpdaterActivity with
				// the version just parsed.
				case 20:
					Intent intent = new Intent(InitActivity.this,
							UpdaterActivity.class);
					startActivity(intent);

					finish();
					// overridePendingTransition has to follow startActivity and finish to replace
					// the default animation for this switch.
					InitActivity.this.overridePendingTransition(
							R.anim.enteralpha, R.anim.exitalpha);
					break;

				// Tens digit 3: filter() already set main_startgame, the layout these views are
				// looked up in; the buttons are only wired here and nothing further happens until
				// one is pressed.
				case 30:
					menu_desc = (TextView) findViewById(R.id.menu_desc);
					btn_start = (Button) findViewById(R.id.btn_startgame);
					btn_choice = (Button) findViewById(R.id.btn_listser);
					btn_start.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							// Scans every channel of every server for one whose package equals the
							// current package and saves that server's name as the last game; with
							// several matches the last one found is saved, with none nothing is
							// saved.
							for(int i=0;i<JsontrUtil.dataserverList.size();i++){
								for(int j=0;j<JsontrUtil.dataserverList.get(i).getChannellist().size();j++){
									String  serNameString=JsontrUtil.dataserverList.get(i).getServerName();
									if( CommonUtil.gameversion.getPackageName().equals(JsontrUtil.dataserverList.get(i).getChannellist().get(j).getChannlePackageName())){
										CommonUtil.setLastgame(InitActivity.this, serNameString);
									}


								}
							}
							Intent intent = new Intent(InitActivity.this,
									UpdaterActivity.class);


							startActivity(intent);

							finish();
							InitActivity.this.overridePendingTransition(
									R.anim.enteralpha, R.anim.exitalpha);
						}
					});
					// The server list opens without finishing this activity, so coming back
					// resumes it and onResume repeats the whole check.
					btn_choice.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							Intent intent = new Intent(InitActivity.this,
									ListServerActivity.class);

							startActivity(intent);
						}
					});
					break;
				// Filtered list, differing old entry, hasInitApkHashMap size other than 1: the
				// three-way choice is shown at once in a dialog that can't be cancelled.
				case 22:
                    dialog = new android.app.AlertDialog.Builder(InitActivity.this);
                    dialog.setIcon(android.R.drawable.btn_star);
                    dialog.setTitle(getString(R.string.warnning));
                    TextView mtv = new TextView(InitActivity.this);
                    mtv.setText(getString(R.string.systemtip));
                    mtv.setTextColor(Color.RED);
                    mtv.setTextSize(20);
                    dialog.setView(mtv);
                    DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Other server opens ListServerActivity but keeps this activity open,
                            // unlike the other two buttons.
                            dialog.dismiss();
                            Intent intent1 = new Intent(InitActivity.this,
                                    ListServerActivity.class);
                            startActivity(intent1);

                        }
                    };
                    dialog.setPositiveButton(getString(R.string.otherserver), cancelListener);
                    DialogInterface.OnClickListener neutralListener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();

                            Intent intent = new Intent(InitActivity.this,
                                    UpdaterActivity.class);
                            startActivity(intent);

                            finish();
                            InitActivity.this.overridePendingTransition(
                                    R.anim.enteralpha, R.anim.exitalpha);
                        }
                    };
                    dialog.setNeutralButton(getString(R.string.playnow),
                            neutralListener);
                    // Play old replaces CommonUtil.gameversion, already set from erzhanTxt above,
                    // with the version and package from erzhanOldTxt before going to
                    // UpdaterActivity.
                    DialogInterface.OnClickListener confirmListener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();

                            try {
                                CommonUtil.gameversion = new VelverelGameversion();
                                CommonUtil.gameversion
                                        .setVersionCode(Integer
                                                .parseInt(erzhanOldTxt
                                                        .split(":")[0]));
                                CommonUtil.gameversion.setPackageName(erzhanOldTxt
                                        .split(":")[1]);
                            } catch (Exception e) {
                                LhzUtil.deleteShow(InitActivity.this);
                            }
                            Intent intent = new Intent(InitActivity.this,
                                    UpdaterActivity.class);
                            startActivity(intent);
                            finish();
                            InitActivity.this.overridePendingTransition(
                                    R.anim.enteralpha, R.anim.exitalpha);
                        }

                    };
                    dialog.setNegativeButton(getString(R.string.playold),
                            confirmListener);
                    dialog.setCancelable(false);
                    alertdialog = dialog.show();


                    break;
                // Open list, differing old entry, hasInitApkHashMap holding one entry: the choice
                // waits for the start button and offers only play now and play old; neither 31 nor
                // 32 saves the last game the way case 30 does.
                case 31:
					menu_desc = (TextView) findViewById(R.id.menu_desc);
					btn_start = (Button) findViewById(R.id.btn_startgame);
					btn_choice = (Button) findViewById(R.id.btn_listser);
					btn_start.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
						
							// Unlike 21 and 22, this dialog keeps the builder's default cancelable
							// setting, so the user can dismiss it without choosing and press start
							// again.
							dialog = new android.app.AlertDialog.Builder(InitActivity.this);
							dialog.setTitle(getString(R.string.warnning));
							dialog.setIcon(android.R.drawable.btn_star);
							TextView mtv = new TextView(InitActivity.this);
							mtv.setText(getString(R.string.systemtip));
							mtv.setTextColor(Color.RED);
							mtv.setTextSize(20);
							dialog.setView(mtv);
							DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									// Play now keeps gameversion as parsed from erzhanTxt when the
									// message arrived.
									dialog.dismiss();
									Intent intent = new Intent(
											InitActivity.this,
											UpdaterActivity.class);
									startActivity(intent);
									finish();
									InitActivity.this.overridePendingTransition(
											R.anim.enteralpha, R.anim.exitalpha);
								}
							};
							dialog.setPositiveButton(getString(R.string.playnow), cancelListener);

							DialogInterface.OnClickListener confirmListener = new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();

									try {
										CommonUtil.gameversion = new VelverelGameversion();
										CommonUtil.gameversion
												.setVersionCode(Integer
														.parseInt(erzhanOldTxt
																.split(":")[0]));
										CommonUtil.gameversion
												.setPackageName(erzhanOldTxt
														.split(":")[1]);
									} catch (Exception e) {
										LhzUtil.deleteShow(InitActivity.this);
									}
									Intent intent = new Intent(
											InitActivity.this,
											UpdaterActivity.class);
									startActivity(intent);
									finish();
									InitActivity.this.overridePendingTransition(
											R.anim.enteralpha, R.anim.exitalpha);
								}
							};
							dialog.setNegativeButton(getString(R.string.playold), confirmListener);
							alertdialog = dialog.show();
							
						}
					});
					btn_choice.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							Intent intent = new Intent(InitActivity.this,
									ListServerActivity.class);
							startActivity(intent);
						}
					});
					break;
				// Open list, differing old entry, hasInitApkHashMap size other than 1: the start
				// button offers other server, play now and play old, the same choices as case 22
				// but only on demand.
				case 32:
					menu_desc = (TextView) findViewById(R.id.menu_desc);
					btn_start = (Button) findViewById(R.id.btn_startgame);
					btn_choice = (Button) findViewById(R.id.btn_listser);
					btn_start.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							dialog = new android.app.AlertDialog.Builder(InitActivity.this);
							dialog.setTitle(getString(R.string.warnning));
							dialog.setIcon(android.R.drawable.btn_star);
							TextView mtv = new TextView(InitActivity.this);
							mtv.setText(getString(R.string.systemtip));
							mtv.setTextColor(Color.RED);
							mtv.setTextSize(20);
							dialog.setView(mtv);
							DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
									Intent intent1 = new Intent(
											InitActivity.this,
											ListServerActivity.class);
									startActivity(intent1);

								}
							};
							dialog.setPositiveButton(getString(R.string.otherserver), cancelListener);
							DialogInterface.OnClickListener neutralListener = new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();

									Intent intent = new Intent(
											InitActivity.this,
											UpdaterActivity.class);
									startActivity(intent);

									finish();
									InitActivity.this.overridePendingTransition(
											R.anim.enteralpha, R.anim.exitalpha);
								}
							};
							dialog.setNeutralButton(getString(R.string.playnow), neutralListener);

							DialogInterface.OnClickListener confirmListener = new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();

									try {
										CommonUtil.gameversion = new VelverelGameversion();
										CommonUtil.gameversion
												.setVersionCode(Integer
														.parseInt(erzhanOldTxt
																.split(":")[0]));
										CommonUtil.gameversion
												.setPackageName(erzhanOldTxt
														.split(":")[1]);
									} catch (Exception e) {
										LhzUtil.deleteShow(InitActivity.this);
									}
									Intent intent = new Intent(
											InitActivity.this,
											UpdaterActivity.class);
									startActivity(intent);
									finish();
									InitActivity.this.overridePendingTransition(
											R.anim.enteralpha, R.anim.exitalpha);
								}

							};
							dialog.setNegativeButton(getString(R.string.playold), confirmListener);

							alertdialog = dialog.show();
						}
					});
					btn_choice.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							Intent intent = new Intent(InitActivity.this,
									ListServerActivity.class);
							startActivity(intent);
						}
					});
					break;
				// Filtered list, differing old entry, hasInitApkHashMap holding one entry: shown
				// at once like case 22, but without the other-server button.
				case 21: {
					dialog = new android.app.AlertDialog.Builder(InitActivity.this);
					dialog.setTitle(getString(R.string.warnning));
					dialog.setIcon(android.R.drawable.btn_star);
					TextView mtv1 = new TextView(InitActivity.this);
					mtv1.setText(getString(R.string.systemtip));
					mtv1.setTextColor(Color.RED);
					mtv1.setTextSize(20);
					dialog.setView(mtv1);
					DialogInterface.OnClickListener playnowListener = new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							Intent intent = new Intent(InitActivity.this,
									UpdaterActivity.class);
							startActivity(intent);
							finish();

							InitActivity.this.overridePendingTransition(
									R.anim.enteralpha, R.anim.exitalpha);
						}
					};
					dialog.setPositiveButton(
							getString(R.string.playnow),
							playnowListener);

					DialogInterface.OnClickListener confirmListener1 = new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();

							try {
								CommonUtil.gameversion = new VelverelGameversion();
								CommonUtil.gameversion
										.setVersionCode(Integer
												.parseInt(erzhanOldTxt
														.split(":")[0]));
								CommonUtil.gameversion
										.setPackageName(erzhanOldTxt
												.split(":")[1]);
							} catch (Exception e) {
								LhzUtil.deleteShow(InitActivity.this);
							}
							Intent intent = new Intent(InitActivity.this,
									UpdaterActivity.class);
							startActivity(intent);
							finish();
							InitActivity.this.overridePendingTransition(
									R.anim.enteralpha, R.anim.exitalpha);
						}
					};
					dialog.setNegativeButton(
							getString(R.string.playold),
							confirmListener1);

					dialog.setCancelable(false);
					alertdialog = dialog.show();
					break;
				}
				default:

					break;
				}
			}
		}
	};

	/**
	 * Only sets up the loading layout and the update check; the server request starts from
	 * onResume, which always follows onCreate, so it also reruns each time the activity returns to
	 * the front.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Keeps the screen on while this activity's window is visible.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.main_load);

		// Any exception from the update agent is swallowed, so the launcher opens even if the
		// update check can't be set up.
		try {
			UmengUpdateAgent.update(this);
			// Allows the update check on any network, not only Wi-Fi.
			UmengUpdateAgent.setUpdateOnlyWifi(false);
			UmengUpdateAgent
					.setDialogListener(new UmengDialogButtonListener() {

						@Override
						public void onClick(int status) {
							// close the launcher for dialog results 6 and 7
							switch (status) {
							case 6:
								finish();

								break;
							case 7:
								finish();

								break;
							default:

								break;
							}
						}
					});
		} catch (Exception e) {
		}
	}

	/**
	 * Hands CommonUtil a version of 0 with an empty package, registers this activity with
	 * MyApplication, clears CommonUtil.noDiffPatch and starts the request; runs on every resume.
	 */
	void initListtype() {
		VelverelGameversion mVelverelGameversion = new VelverelGameversion(0, "");
		CommonUtil.setVelverelGameversion(this, mVelverelGameversion);
		MyApplication.getInstance().addActivity(this);
		CommonUtil.noDiffPatch = false;
		initData();
	}
	
	private void initData() {
		// The map stays null, so doInBackground passes null to HTTP.POST as the parameters.
		HashMap<String, String> hashOrderInfo = null;
		pmt = new PostMMTask();
		pmt.execute(hashOrderInfo);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Both entries are reread before each request, so gotochange and the play-old buttons see
		// the current contents.
		erzhanTxt = LhzUtil.readTxt();
		erzhanOldTxt = LhzUtil.readOldTxt();
		initListtype();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	// 拦截判定
	public int filter() {
		// Gives the tens digit: 1 when the server list is empty, 2 when the first server reports
		// isFilter, otherwise 3; only the first server is checked.
		int i = 1;
		if (JsontrUtil.dataserverList.size() >= 1) {
			if (JsontrUtil.dataserverList.get(0).isFilter()) {
				i = 2;
			} else {
				// The layout is swapped here, before the handler runs, so cases 30 to 32 can find
				// btn_startgame and btn_listser; this must stay on the main thread.
				setContentView(R.layout.main_startgame);
				i = 3;
			}
		}
		return i;
	}

	public int gotochange() {
		// Gives the units digit: 9 with no current entry, 0 with no old entry or when both name
		// the same package, otherwise 1 when hasInitApkHashMap holds exactly one entry and 2 for
		// any other count. E.g. "5:a.b" against "3:a.c" with one map entry gives 1.
		int i = 0;
		if (erzhanTxt == null) {
			i = 9;
		} else {
			if (erzhanOldTxt != null) {
				try {
					String packageName = erzhanTxt.split(":")[1];
					String oldPackageName = erzhanOldTxt.split(":")[1];
					Log.e("erzhanTxt", "erzhanTxt:" + erzhanTxt
							+ "---erzhanOldTxt:" + erzhanOldTxt);
					if (packageName.equals(oldPackageName)) {
						// 无旧可转，正常
						return i;
					}
				} catch (Exception e) {
					// A malformed entry lands here; after deleteShow the method still goes on to
					// the map check and returns 1 or 2.
					LhzUtil.deleteShow(this);
				}
				HashMap<String, String> initapkNuMap = CommonUtil
						.hasInitApkHashMap(this);
				if (initapkNuMap.size() == 1) {
					i = 1;

				} else {
					i = 2;
				}
			}
		}
		return i;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Dismissing a dialog that is still showing keeps its window from outliving the activity.
		if (alertdialog != null) {
			alertdialog.dismiss();
			alertdialog = null;
			dialog = null;
		}
		LhzUtil.closeDialog();
		if (pmt != null) {
			// Cancelling a request still under way means onPostExecute is skipped, so
			// resultHandler gets no code.
			pmt.cancel(true);
		}

	}

	/**
	 * Posts on a background thread and returns the reply on the main thread; a new instance is
	 * made on each resume because an AsyncTask runs only once.
	 */
	private final class PostMMTask extends
			AsyncTask<HashMap<String, String>, Void, String> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(HashMap<String, String>... params) {
			// params[0] is the null map from initData; the raw reply text is returned as HTTP.POST
			// gives it.
			return HTTP.POST(
					"http://203.0.113.10:81/Master/client/serversMappingChannel", params[0]);
		}

		/**
		 * Runs on the main thread. For example, with erzhanTxt present, an unfiltered first server
		 * and no old entry, filter() gives 3 and gotochange() 0, so the handler gets 30.
		 */
		@Override
		protected void onPostExecute(String result) {

			super.onPostExecute(result);
			// A null or empty reply is treated as a server failure: a toast is shown and
			// CommonUtil.data becomes an empty list, and the code is still sent so the handler
			// decides what follows.
			if (result != null && !"".equals(result)) {
				CommonUtil.data = JsontrUtil.jsontobean(InitActivity.this,
						result);

			} else {
				Toast.makeText(InitActivity.this,
						getString(R.string.server_error), Toast.LENGTH_LONG)
						.show();
				CommonUtil.data = new ArrayList<>();
			}
			
			// tens digit: server list state, units digit: local version state
			resultHandler.sendEmptyMessage(filter() * 10 + gotochange());

		}

	}

}
