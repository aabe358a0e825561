/*
 * Shows live speech-to-text captions in a large text view, moves each finished caption into a log
 * view, and keeps that log in a text file on external storage. A microphone tap calls
 * vhastartListening, which shows a wait dialog and starts the recognizer. When the recognizer is
 * ready, vhareadyforSpeech archives the old caption, marks the session running and starts the
 * duration timer. Partial results then update the caption as speech arrives. Final results are
 * counted, logged as a session row through cData, subtracted from the seconds balance kept by
 * cValues, and punctuated. Between onStart and onStop a handler polls network state every five
 * seconds.
 */
package com.zenvavan.visualhearingaid;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.SystemClock;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.text.InputType;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;

public class MainActivity extends AppCompatActivity
{
	/**
	 * Every Log call in the activity checks this flag, so while it is false nothing is logged.
	 */
	boolean bDisplayLog = false;

    private ImageButton btnNetwork;
    private ImageButton microphoneButtonBOTTOM;
    private ImageButton microphoneButtonTOP;
    ImageButton btnTextColor;
    ImageButton btnPlus;
    ImageButton btnMinus;
	ImageButton btnMenu;

	private RelativeLayout rlMain;

    private TextView txtLog;
    private TextView txtDictation;

    private SpeechRecognizer mSpeechRecognizer;
    private Intent mSpeechRecognizerIntent;

    private ProgressDialog waitDialog;
    /**
     * Text form of the seconds elapsed since the recognizer became ready, written by updateTimer;
     * for example 4250 ms becomes "4.25". onResults parses it to deduct from the seconds bank and
     * stores it in the session row.
     */
    String TIME_DURATION;
	/**
	 * Set true only in vhareadyforSpeech and cleared by vhastopListening and at the end of
	 * onResults; microphoneTapped reads it to decide between stopping and starting.
	 */
	private boolean vhaisRunning = false;
	/**
	 * Recreated on every onCreate; each write opens it, calls addSession and closes it again.
	 */
	private static cData oData;

	/**
	 * Both limits are in pixels, because the size buttons apply sizes with COMPLEX_UNIT_PX.
	 */
	int  MIN_FONT_SIZE = 18;
	int  MAX_FONT_SIZE = 200;
	private final int FONT_SIZE_STEP = 5;

	/**
	 * Requested as one batch, but only when write access is missing, so a user who already granted
	 * storage is not asked for audio here.
	 */
	private static String[] PERMISSIONS_STORAGE = {
			Manifest.permission.READ_EXTERNAL_STORAGE,
			Manifest.permission.WRITE_EXTERNAL_STORAGE,
			Manifest.permission.RECORD_AUDIO,
			Manifest.permission.INTERNET,
			Manifest.permission.ACCESS_NETWORK_STATE,
			Manifest.permission.WAKE_LOCK };

	/**
	 * Checks if the app has permission to write to device storage
	 * If the app does not has permission then the user will be prompted to grant permissions
	 */
	public static void verifyStoragePermissions(Activity activity) {
		// Only write-storage access is checked. If it is already granted, nothing is requested,
		// and RECORD_AUDIO is then only requested from the recognizer's insufficient-permissions
		// error.
		int REQUEST_EXTERNAL_STORAGE = 1;
		int permission = ActivityCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (permission != PackageManager.PERMISSION_GRANTED)
		{
			ActivityCompat.requestPermissions(
					activity,
					PERMISSIONS_STORAGE,
					REQUEST_EXTERNAL_STORAGE);
		}
	}

    @Override
    protected void onStart() 
    {
		// The first network check runs at once, and the runnable then reschedules itself until
		// onStop removes it.
		timerConnection.postDelayed(timerConnetionRunnable, 0);
		verifyStoragePermissions(this);
    	super.onStart();
    }

    @Override
    public void onDestroy()
    {
		if (bDisplayLog)
			Log.i(LOG_ID, "---- onDestroy");
    	super.onDestroy();
		try
		{
			// Any exception from destroying the recognizer is swallowed and only logged when
			// logging is on.
			mSpeechRecognizer.destroy();
		} catch (Exception e)
		{
			if (bDisplayLog)
				Log.e("Visual Hearing Aid", "Exception:" + e.toString());
		}
	}

	@Override
	protected void onStop()
	{
		// Polling stops first. saveText then archives the current caption and writes the whole log
		// to the file, so leaving the screen keeps the text.
		timerConnection.removeCallbacks(timerConnetionRunnable);
		saveText();
		super.onStop();
	}

	/**
	 * Grant results for request codes 1 and 19 are ignored; recognizer errors bring the request
	 * back when needed.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,  @NonNull String[] permissions,
										   @NonNull int[] grantResults)
	{
	}

	final private int REQUESTED_AUDIOSTATE = 19;
	final private String LOG_ID = "VHAid";

	@Override
    protected void onCreate(Bundle savedInstanceState) 
    {
    	if (bDisplayLog)
    		Log.i(LOG_ID, "---- onCreate");
        
        super.onCreate(savedInstanceState);        
        setContentView(R.layout.activity_main);

		oData = new cData(this);

		rlMain = findViewById(R.id.content_main);
		microphoneButtonBOTTOM = findViewById(R.id.microphoneButtonBOTTOM);
		microphoneButtonTOP = findViewById(R.id.microphoneButtonTop);

        btnMinus = findViewById(R.id.btnMINUS);
        btnPlus = findViewById(R.id.btnPLUS);
        btnTextColor = findViewById(R.id.btnTextColor);
        btnNetwork = findViewById(R.id.btnNetWork);
		btnMenu = findViewById(R.id.btnMenu);

        btnMinus.setOnClickListener(btnMINUS_OnClick);
        btnPlus.setOnClickListener(btnPLUS_OnClick);
        btnTextColor.setOnClickListener(btnTextColor_OnClick);
		btnMenu.setOnClickListener(btnMenu_OnClick);

		txtLog = findViewById(R.id.txtLog);
		txtDictation = findViewById(R.id.txtDictation);

		// The caption starts as DEFAULT_CAPTION, which the archive steps treat as a placeholder
		// and never copy into the log.
		txtDictation.setText(DEFAULT_CAPTION);
		txtDictation.setLines(DEFAULT_LINES);
		txtDictation.setMovementMethod(new ScrollingMovementMethod());

        // Loads the saved log before any recognition, so text archived later is placed above what
        // was stored in earlier runs.
        readFile();
        
        microphoneButtonBOTTOM.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
				if (bDisplayLog)
					Log.i(LOG_ID, "---- microphoneButtonBOTTOM");
                microphoneTapped();
            }
        });

		microphoneButtonTOP.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				if (bDisplayLog)
					Log.i(LOG_ID, "---- microphoneButtonTOP");
				microphoneTapped();
			}
		});

        // Colours the background from the seconds bank and can disable both microphone buttons
        // before the recognizer exists.
        availableToUse();
        
        mSpeechRecognizer = SpeechRecognizer.createSpeechRecognizer(this);
        mSpeechRecognizerIntent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        mSpeechRecognizerIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        mSpeechRecognizerIntent.putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE, this.getPackageName());
        // Partial results are enabled so onPartialResults can refresh the caption while the user
        // is still speaking.
        mSpeechRecognizerIntent.putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true);
        
        mSpeechRecognizer.setRecognitionListener(new RecognitionListener()
        {
            @Override
            public void onBeginningOfSpeech()
            {
				if (bDisplayLog)
					Log.i(LOG_ID, "---- onBeginningOfSpeech");
            }

            @Override
            public void onBufferReceived(byte[] buffer)
            {
				if (bDisplayLog)
					Log.i(LOG_ID, "---- onBufferReceived");
            }

            @Override
            public void onEndOfSpeech()
            {
				if (bDisplayLog)
					Log.i(LOG_ID, "---- onEndOfSpeech");

                // Stops the duration timer at end of speech. TIME_DURATION then holds the final
                // length when onResults reads it.
                vhastopListening();
            }

            @Override
            public void onError(int error)
            {
				if (bDisplayLog)
					Log.i(LOG_ID, "---- onError");

				// The wait dialog is cancelled here because startup can fail before
				// onReadyForSpeech would cancel it.
				waitDialog.cancel();
				String message;
				// Most errors reset the listening state. ERROR_RECOGNIZER_BUSY and ERROR_NO_MATCH
				// leave it unchanged, and the chosen message is only logged.
				switch (error)
				{
					case SpeechRecognizer.ERROR_AUDIO:
					{
						message = "Audio recording error";
						vhastopListening();
						break;
					}
					case SpeechRecognizer.ERROR_CLIENT:
					{
						message = "Client side error";
						vhastopListening();
						break;
					}
					case SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS:
					{
						vhastopListening();
						String requiredAUDIOPERMISSIONS[] = new String[]{
								Manifest.permission.RECORD_AUDIO};
						// Asks for the microphone alone, using request code 19 instead of the code
						// 1 used by verifyStoragePermissions.
						ActivityCompat.requestPermissions(MainActivity.this, requiredAUDIOPERMISSIONS, REQUESTED_AUDIOSTATE);

						message = "Insufficient permissions";
						break;
					}
					case SpeechRecognizer.ERROR_NETWORK:
					{
						message = "Network error";
						vhastopListening();
						break;
					}
					case SpeechRecognizer.ERROR_NETWORK_TIMEOUT:
					{
						message = "Network timeout";
						vhastopListening();
						break;
					}
					case SpeechRecognizer.ERROR_RECOGNIZER_BUSY:
					{
						message = "RecognitionService busy";
						break;
					}
					case SpeechRecognizer.ERROR_NO_MATCH:
					{
						message = "No match";
						break;
					}
					case SpeechRecognizer.ERROR_SERVER:
					{
						message = "error from server";
						vhastopListening();
						break;
					}
					case SpeechRecognizer.ERROR_SPEECH_TIMEOUT:
					{
						message = "No speech input";
						vhastopListening();
						break;
					}
					default:
					{
						message = "Didn't understand, please try again.";
						vhastopListening();
						break;
					}
				}
				if (bDisplayLog)
					Log.i(LOG_ID, "FAILED " + message);
            }

            @Override
            public void onEvent(int eventType, Bundle params)
            {
				if (bDisplayLog)
					Log.i(LOG_ID, "---- onEvent");
            }

            @Override
            public void onPartialResults(Bundle results)
            {
                try
                {
					// The result list is turned into its string form and the brackets are
					// stripped, so "[how are you]" becomes "how are you".
					String mVal =  results.get(SpeechRecognizer.RESULTS_RECOGNITION).toString();

					if (mVal !=null)
                    {
						mVal = mVal.replace("[", "").replace("]","");

						StringBuilder sb = new StringBuilder(mVal);
						// Upper-cases the first character, so "how are you" is shown as "How are
						// you".
						sb.setCharAt(0, Character.toUpperCase(sb.charAt(0)));
						mVal = sb.toString();

                        txtDictation.setText(mVal);

						int numbOfLines = txtDictation.getLineCount();

						int bottomBoundaryOfLayout = microphoneButtonBOTTOM.getTop() - 25;
						int textHight = (txtDictation.getTop()) + (txtDictation.getHeight());

						if (textHight > bottomBoundaryOfLayout)//Adjust height of text if exceeds top of microphone for continously scrolling
						{
							// diff is the height of all laid-out lines minus the visible height.
							// For example, lines filling 600 px in a 450 px view scroll by 150 px,
							// so the newest line stays visible.
							int diff = (txtDictation.getLayout().getLineTop(txtDictation.getLineCount()) - txtDictation.getHeight());
							// if textview is bigger than screen, calculate a diff margin between textview's height and layout's height
							if (diff > 0)
							{
								txtDictation.scrollTo(0, diff);
							}
							else{
								txtDictation.scrollTo(0, 0);
							}
						}
						else if (numbOfLines > DEFAULT_LINES)
						{
							// While there is room, the view grows to match its line count so no
							// text is hidden; it never shrinks below DEFAULT_LINES.
							txtDictation.setLines(numbOfLines);
							txtDictation.setMaxLines(numbOfLines);
						}
                    }
                }
                catch (Exception e)
                {
					if (bDisplayLog)
						Log.e("Visual Hearing Aid", "---- onPartialResults ERROR:\n" + e.toString());
                }
            }

			@Override
			public void onReadyForSpeech(Bundle params)
			{
				if (bDisplayLog)
					Log.i(LOG_ID, "---- onReadyForSpeech");
				vhareadyforSpeech();
			}

			@Override
			public void onResults(Bundle results)
            {
				if (bDisplayLog)
					Log.i(LOG_ID, "---- onResults");

				if (results!=null && results.containsKey(SpeechRecognizer.RESULTS_RECOGNITION))
                {
					// Only the first candidate is used, trimmed of outer whitespace.
					String sSpeechResults = results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION).get(0).trim();

					int wordCount;

					// Words are runs split on whitespace. "see you later" counts 3, and an empty
					// result counts 0 because splitting "" would give one element.
					if (sSpeechResults.isEmpty())
						wordCount = 0;
					else
						wordCount =  sSpeechResults.split("\\s+").length;
					// The running total kept by cValues grows by this session's count and is
					// stored in the session row as well.
					int inttotalWordCount = cValues.getTotalWordCount(getApplicationContext()) + wordCount;
					cValues.setTotalWordCount(inttotalWordCount, getApplicationContext());

					//subtract from total seconds
					double dSecondsBank = cValues.getSecondsBank(getApplicationContext());
					// -1000.0 marks a bank that is not tracked. Otherwise the session length is
					// deducted; a bank of 120 after a "4.25" second session becomes 115.75.
					if (dSecondsBank != -1000.0)
					{
						cValues.setSecondsBank(dSecondsBank - Double.parseDouble(TIME_DURATION), getApplicationContext());
					}

					//insert row
					oData.open();
					// Each final result adds one row: word count, duration, build id, running
					// total, the "MIC" source tag and device model.
					oData.addSession(Integer.toString(wordCount), TIME_DURATION, Build.ID, Integer.toString(inttotalWordCount),"MIC", Build.MODEL);
					oData.close();

                    // The punctuated final text replaces the partial caption, and availableToUse
                    // recolours the screen from the reduced bank.
                    txtDictation.setText(applyPunctuation(sSpeechResults));
					availableToUse();
                }
				// Cleared even when the bundle holds no results, so the next tap starts a new
				// session.
				vhaisRunning = false;
			}

			@Override
			public void onRmsChanged(float rmsdB)
			{
			}
        });
    }

	/**
	 * Ends the text with "?" when its first word is in the list, otherwise ".", then capitalises
	 * it. "what time is it" gives "What time is it?". The match is case-sensitive, so "What time"
	 * ends with "."
	 */
	private String applyPunctuation(String speech)
	{
		List<String> questionKeyWords = Arrays.asList("when", "what", "where", "so", "who", "whom", "whose", "why", "which", "how");
		speech += (questionKeyWords.contains(speech.split(" ", 2)[0])) ? "?" : ".";

		StringBuilder sb = new StringBuilder(speech);
		sb.setCharAt(0, Character.toUpperCase(sb.charAt(0)));
		speech = sb.toString();
		return speech;
	}

	private void showMenu()
	{
		if (bDisplayLog)
			Log.i(LOG_ID, "---- showMenu ");

		// get a reference to the already created main layout
		LinearLayout mainLayout = findViewById(R.id.vha_menu);

		// inflate the custom popup layout
		LayoutInflater inflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);

		final View inflatedView = inflater.inflate(R.layout.vha_menu, mainLayout);

		// create a PopupWindow that wraps its content
		final PopupWindow menuVHA = new PopupWindow(this);

		menuVHA.setContentView(inflatedView);

		menuVHA.setWidth(WindowManager.LayoutParams.WRAP_CONTENT);
		menuVHA.setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
		menuVHA.setFocusable(true);
		// With focus, outside touch and a transparent background set, a tap outside the popup
		// closes it.
		menuVHA.setOutsideTouchable(true);
		menuVHA.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

		// show the popup just below the menu button
		int OFFSET_X = btnMenu.getLeft();
		// Places the popup at the menu button's left edge, 50 px below its bottom.
		int OFFSET_Y = btnMenu.getTop() + btnMenu.getHeight() + 50;

		View btnHELP = inflatedView.findViewById(R.id.btnHELP);
		btnHELP.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Each menu action dismisses the popup before acting, so it never stays open over
				// the next screen.
				menuVHA.dismiss();
				Intent httpIntent = new Intent(Intent.ACTION_VIEW);
				// Opens the help page in whatever app handles ACTION_VIEW for web addresses.
				httpIntent.setData(Uri.parse("http://vha.example/vha/vha_help.html"));
				startActivity(httpIntent);
			}
		});

		View btnABOUT = inflatedView.findViewById(R.id.btnABOUT);
		btnABOUT.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				menuVHA.dismiss();
				if (bDisplayLog)
					Log.i("Scan to Web", "---- btnGoAbout_OnClick");

				Intent joinScreen = new Intent(v.getContext(), vha_about.class);
				startActivity(joinScreen);
			}
		});

		View btnTYPEING = inflatedView.findViewById(R.id.btnTYPEING);
		btnTYPEING.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				menuVHA.dismiss();
				AlertDialog.Builder builder = new AlertDialog.Builder(v.getContext());

				builder.setTitle("Type message");

				// Same archive step as vhareadyforSpeech. The placeholder caption just becomes
				// "...", and real text is put in front of the log after a blank line and saved, so
				// the newest entries sit at the top.
				if (txtDictation.getText().toString().equalsIgnoreCase(DEFAULT_CAPTION))
				{
					txtDictation.setText("...");
				}
				else if (!txtDictation.getText().toString().equalsIgnoreCase("..."))
				{
					String nValue = txtDictation.getText() + "\n\n" + txtLog.getText();
					txtLog.setText(nValue);
					txtDictation.setText("...");
					saveText();
				}
				txtDictation.setLines(DEFAULT_LINES);
				txtDictation.setMaxLines(DEFAULT_LINES);
				txtDictation.scrollTo(0, 0);

				// Set up the input
				final EditText input = new EditText(v.getContext());
				input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_LONG_MESSAGE);
				builder.setView(input);

				// Set up the buttons
				builder.setPositiveButton("Post", new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						// Posted text replaces the caption and is archived by the next archive
						// step, such as a new session or saveText.
						txtDictation.setText(input.getText().toString());
						InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(input.getWindowToken(), InputMethodManager.RESULT_UNCHANGED_SHOWN);
					}
				});

				builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(input.getWindowToken(), InputMethodManager.RESULT_UNCHANGED_SHOWN);
						dialog.cancel();
					}
				});

				// Asks for the soft keyboard to show on both the activity and the dialog, so
				// typing can start at once.
				getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

				AlertDialog alertDialog = builder.create();
				alertDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
				alertDialog.show();
			}
		});

		View btnSHARE = inflatedView.findViewById(R.id.btnSHARE);
		btnSHARE.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				menuVHA.dismiss();
				sendEmail();
			}
		});

		View btnCLEAR = inflatedView.findViewById(R.id.btnCLEAR);
		btnCLEAR.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				menuVHA.dismiss();
				new AlertDialog.Builder(MainActivity.this)
						.setTitle("Delete entry")
						.setMessage("Are you sure you want to delete this entry?")
						.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialog, int which)
							{
								// With no confirmation nothing is recorded or cleared, because
								// only the positive button has a body.
								oData.open();
								// Clearing records a zero-count session marked "CLEARED TEXT"
								// before emptying both views and rewriting the file. The caption
								// gets the "..." placeholder, which saveText does not archive.
								oData.addSession("0", "0", Build.ID, "0", "CLEARED TEXT", Build.MODEL);
								oData.close();
								txtDictation.setText("...");
								txtLog.setText("");
								saveText();
							}
						})
						.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialog, int which)
							{
							}
						})
						.setIcon(android.R.drawable.ic_dialog_alert)
						.show();
			}
		});
		// Anchored at absolute coordinates with no gravity, so the offsets computed above place it
		// directly.
		menuVHA.showAtLocation(inflatedView, Gravity.NO_GRAVITY, OFFSET_X, OFFSET_Y);
	}

	private void microphoneTapped()
	{
		// Taps toggle the session: while running, the recognizer is stopped and the buttons reset
		// at once, without waiting for onEndOfSpeech.
		if (vhaisRunning)
		{
			mSpeechRecognizer.stopListening();
			vhastopListening();
		}
		else
		{
			vhastartListening();
		}
	}

	Handler handler = new Handler();
	long starttime = 0L;
	long timeInMilliseconds = 0L;
	long timeSwapBuff = 0L;
	long updatedtime = 0L;
	
	/**
	 * Reposts itself with zero delay, so it keeps running on the handler's thread until
	 * vhastopListening removes it. timeSwapBuff is never changed in this class, so updatedtime
	 * equals timeInMilliseconds.
	 */
	public Runnable updateTimer = new Runnable() 
	{
		public void run() 
		{
		   timeInMilliseconds = SystemClock.uptimeMillis() - starttime;
		   updatedtime = timeSwapBuff + timeInMilliseconds;
		   TIME_DURATION = Double.toString((double)timeInMilliseconds / 1000);
		   handler.postDelayed(this, 0);
		}
	};

	/**
	 * Restores the waiting icons on a translucent green tint (alpha 40) on both buttons. It is
	 * called for end of speech, for manual stops and for most errors.
	 */
	private void vhastopListening()
	{
		vhaisRunning = false;
		handler.removeCallbacks(updateTimer);
		if (bDisplayLog)
			Log.i(LOG_ID, "---- vhastopListening duration: " +TIME_DURATION);
		microphoneButtonBOTTOM.setImageResource(R.drawable.microphone_waiting_bottom);
		microphoneButtonBOTTOM.setBackgroundColor(Color.argb(40, 0, 255, 0));
		microphoneButtonTOP.setImageResource(R.drawable.microphone_waiting_top);
		microphoneButtonTOP.setBackgroundColor(Color.argb(40, 0, 255, 0));
	}

    private void vhastartListening()
    {
		if (bDisplayLog)
			Log.i(LOG_ID, "---- vhastartListening");

		// The dialog cannot be dismissed by the user. Only onReadyForSpeech or onError cancels it.
		waitDialog = new ProgressDialog(this);
		waitDialog.setMessage("Starting...");
		waitDialog.setCancelable(false);
		waitDialog.show();
		mSpeechRecognizer.startListening(mSpeechRecognizerIntent);
	}

	private void vhareadyforSpeech()
	{
		if (bDisplayLog)
			Log.i(LOG_ID, "---- readytoListening");

		// The session counts as running only from here, so a tap during the wait dialog starts
		// listening again instead of stopping.
		vhaisRunning = true;
		waitDialog.cancel();
		microphoneButtonBOTTOM.setImageResource(R.drawable.microphone_bottom);
		microphoneButtonBOTTOM.setBackgroundColor(Color.argb(40, 255, 0, 0));
		microphoneButtonTOP.setImageResource(R.drawable.microphone_top);
		microphoneButtonTOP.setBackgroundColor(Color.argb(40, 255, 0, 0));
		// Timing starts when the recognizer is ready, not when the button is tapped, so start-up
		// delay is not charged to the bank.
		starttime = SystemClock.uptimeMillis();
		handler.postDelayed(updateTimer, 0);

		// Archives the previous caption before new speech arrives, then shrinks the view back to
		// DEFAULT_LINES and scrolls to the top.
		if (txtDictation.getText().toString().equalsIgnoreCase(DEFAULT_CAPTION))
		{
			txtDictation.setText("...");
		}
		else if (!txtDictation.getText().toString().equalsIgnoreCase("..."))
		{
			String nValue = txtDictation.getText() + "\n\n" + txtLog.getText();
			txtLog.setText(nValue);
			txtDictation.setText("...");
			saveText();
		}
		txtDictation.setLines(DEFAULT_LINES);
		txtDictation.setMaxLines(DEFAULT_LINES);
		txtDictation.scrollTo(0, 0);
	}

    private void availableToUse()
    {
    	double secondsBank = cValues.getSecondsBank(getApplicationContext());
    	// Background by bank: above 300 grey, 0 to 300 yellow, -300 to 0 orange, -300 or less red.
    	// For example 120 gives yellow and -50 gives orange. The -1000.0 sentinel stays grey.
    	if(secondsBank == -1000.0)
    	{
    		rlMain.setBackgroundColor(Color.rgb(230, 230, 230));  //Default grey
    	}
		else
    	{
		    if(secondsBank > 300)
		    {
			    rlMain.setBackgroundColor(Color.rgb(230, 230, 230));  //Default grey
		    }

		    if((secondsBank > 0) && secondsBank <= 300)
		    {
			    rlMain.setBackgroundColor(Color.rgb(255, 255, 102));  //Yellow
		    }

		    if((secondsBank > -300) && secondsBank <= 0)
		    {
			    rlMain.setBackgroundColor(Color.rgb(255, 128, 0));  //Warning Orange
		    }

		    if(secondsBank <= -300)
		    {
			    rlMain.setBackgroundColor(Color.rgb(255, 0, 0));  //Crisis Red
			    // Red disables both microphones, and nothing in this class enables them again.
			    microphoneButtonBOTTOM.setEnabled(false);
			    microphoneButtonTOP.setEnabled(false);
		    }
	    }
    }

	private void checkInternet()
    {
	    // Check network connection
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
	    // A null active network counts as offline.
	    boolean isConnected = (activeNetwork != null) && activeNetwork.isConnected();
		if (isConnected)
	    {
			btnNetwork.setImageResource(R.drawable.internet_online);
	    }
		else
	    {
			btnNetwork.setImageResource(R.drawable.internet_offline);
		}
    }

	protected void sendEmail()
	{

		if (bDisplayLog)
			Log.i(LOG_ID, "------ sendEmail()");

		saveText();

		String sAllThatIsWritten = txtLog.getText().toString();

		// The shared text is the whole log followed by the app's name and site address.
		sAllThatIsWritten += "\n\nVisual Hearing Aid\nhttp://www.hearing-app.example/\n\n";

		Intent emailClient = new Intent(Intent.ACTION_SEND);
		emailClient.putExtra(android.content.Intent.EXTRA_SUBJECT, "Visual Hearing Aid");
		emailClient.putExtra(android.content.Intent.EXTRA_TEXT, sAllThatIsWritten);
		// This MIME type makes the chooser offer email apps.
		emailClient.setType("message/rfc822");
		startActivity(Intent.createChooser(emailClient, "Send email..."));

	}

	/**
	 * Runs the archive step without its own saveText call, then writes the full log. Called from
	 * onStop, sharing and clearing, as well as the archive steps.
	 */
	public void saveText()
	{
		// SAVE CURRENT txtDictation to txtLog
		if (bDisplayLog)
			Log.i(LOG_ID, "------ saveText");

		verifyStoragePermissions(this);

		if (txtDictation.getText().toString().equalsIgnoreCase(DEFAULT_CAPTION))
		{
			txtDictation.setText("...");
		}
		else if (!txtDictation.getText().toString().equalsIgnoreCase("..."))
		{
			String nValue = txtDictation.getText() + "\n\n" + txtLog.getText();
			txtLog.setText(nValue);
			txtDictation.setText("...");
		}

		String myData = txtLog.getText().toString();
		// The file write runs off the UI thread and gets a copy of the log text taken at this
		// moment.
		new SaveData().execute(myData);
	}


	/**
	 * Being static, the task holds no reference to the activity; it only receives the text to
	 * write.
	 */
	private static class SaveData extends AsyncTask<String, Void, Boolean>
	{
		boolean bDisplayLog = false;
		String LOG_ID = "VHA_SAVEDATA";

		@Override
		protected Boolean doInBackground(String... params)
		{
			if (bDisplayLog)
				Log.i(LOG_ID, "------ doInBackground");
			try
			{
				// Writing stops with false unless storage is mounted read-write; the readable
				// check alone would also accept read-only.
				if (!isExternalStorageReadable()) return false;
				if (!isExternalStorageWritable()) return false;

				String myData = params[0];

				File root = android.os.Environment.getExternalStorageDirectory();
				File file1 = new File (root, "visual_hearing_aid.txt");
				// Deleting first and then opening in append mode leaves the file holding exactly
				// this log text.
				if (file1.exists())
					file1.delete();
				FileWriter out2 = new FileWriter(file1, true);
				BufferedWriter bufout2 = new BufferedWriter(out2);
				bufout2.write(myData);
				bufout2.flush();
				bufout2.close();


			}
			catch (IOException e)
			{
				if (bDisplayLog)
					Log.i(LOG_ID, "------ doInBackground IOException File write failed: " + e.toString());
				return false;
			}
			catch (Exception e)
			{
				if (bDisplayLog)
					Log.i(LOG_ID, "------ doInBackground plain Exception: " + e.toString());
				return false;
			}

			return true;
		}

		/* Checks if external storage is available for read and write */
		private boolean isExternalStorageWritable()
		{
			String state = Environment.getExternalStorageState();
			if (Environment.MEDIA_MOUNTED.equals(state))
			{
				return true;
			}
			return false;
		}

		/* Checks if external storage is available to at least read */
		private boolean isExternalStorageReadable()
		{
			String state = Environment.getExternalStorageState();
			if (Environment.MEDIA_MOUNTED.equals(state) ||
					Environment.MEDIA_MOUNTED_READ_ONLY.equals(state))
			{
				return true;
			}
			return false;
		}

		@Override
		protected void onPostExecute(Boolean result)
		{
			// The outcome is only logged; a failed write shows nothing to the user.
			if (result)
			{
				if (bDisplayLog)
					Log.i(LOG_ID, "------ onPostExecute SUCCESS");

			}
			else
			{
				if (bDisplayLog)
					Log.i(LOG_ID, "------ onPostExecute failed...");
			}
		}
	}

	public void readFile()
	{
		File sdCard = Environment.getExternalStorageDirectory();
		File dir = new File (sdCard.getAbsolutePath() + "/");
		File myFile = new File(dir, "visual_hearing_aid.txt");

		FileReader fr = null;
		String str = "";
		BufferedReader br = null;
		try
		{
			fr = new FileReader(myFile.getPath());

			br = new BufferedReader(fr);
			StringBuilder sb = new StringBuilder();
			String line;
			// Lines are joined with CRLF, and the final CRLF is dropped by the length check below.
			// "a" then "b" becomes "a\r\nb". A file with one empty line gives "\r\n", whose length
			// of 2 is not trimmed.
			while ((line = br.readLine()) != null )
			{
				sb.append(line);
				sb.append("\r\n");
			}
			if (sb.length() > 2)
			{
				str = sb.toString().substring(0, sb.toString().length() - 2);//remove last CR and LF characters
			}
			else
			{
				str = sb.toString();
			}
			txtLog.setText(str);

		}
		catch (IOException e)
		{
			// A missing file throws FileNotFoundException, which lands here, so the log simply
			// stays empty on first use.
			e.printStackTrace();
		}
		finally
		{
			try
			{
				if(br != null)
					br.close();
			}
			catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	// Handler to check internet connection
    Handler timerConnection = new Handler();
    Runnable timerConnetionRunnable = new Runnable()
	{
		public void run()
		{
			checkInternet();
			// Polls every five seconds while the activity is started and switches the network icon
			// between online and offline.
			timerConnection.postDelayed(this, 5 * 1000);  //5 SECONDS
		}
	};

	private View.OnClickListener btnTextColor_OnClick = new View.OnClickListener()
	{
		public void onClick(View v)
		{
			// Toggles both views between yellow on dark brown (state 1) and black on white (state
			// 0).
			switch (TEXT_COLOR_STATE)
			{
				case 0:
				{
					TEXT_COLOR_STATE = 1;
					txtDictation.setTextColor(Color.rgb(255, 255, 0));
					txtDictation.setBackgroundColor(Color.rgb(85, 57, 49));
					txtLog.setTextColor(Color.rgb(255, 255, 0));
					txtLog.setBackgroundColor(Color.rgb(85, 57, 49));
					break;
				}
				case 1:
				{
					TEXT_COLOR_STATE = 0;
					txtDictation.setTextColor(Color.BLACK);
					txtDictation.setBackgroundColor(Color.WHITE);
					txtLog.setTextColor(Color.BLACK);
					txtLog.setBackgroundColor(Color.WHITE);
					break;
				}
			}
		}
	};

    private int TEXT_COLOR_STATE = 0;
	/**
	 * Compared case-insensitively in every archive step; matching text is replaced by "..." and
	 * never copied to the log.
	 */
	private final String DEFAULT_CAPTION = "Visual Hearing Aid from Sample Studio";
	/**
	 * Minimum caption height in lines, restored each time a new caption starts.
	 */
	private final int DEFAULT_LINES = 3;

	private View.OnClickListener btnPLUS_OnClick = new View.OnClickListener()
	{
		public void onClick(View v)
		{
			// A COMPLEX_UNIT_PX conversion returns the value unchanged, so baseSize is the current
			// pixel size rounded. For example 40 px becomes 45, and nothing goes past 200.
			float baseSizeConverted = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX, txtDictation.getTextSize(),
					getApplicationContext().getResources().getDisplayMetrics());

			int baseSize = Math.round(baseSizeConverted);

			int newSize = baseSize + FONT_SIZE_STEP;
            if (newSize > MAX_FONT_SIZE) newSize = MAX_FONT_SIZE;
            if (newSize < MIN_FONT_SIZE) newSize = MIN_FONT_SIZE;
            txtDictation.setTextSize(TypedValue.COMPLEX_UNIT_PX, newSize);

            txtLog.setTextSize(TypedValue.COMPLEX_UNIT_PX, newSize);
        }
    };

    private View.OnClickListener btnMINUS_OnClick = new View.OnClickListener()
    {
        public void onClick(View v)
        {
			float baseSizeConverted = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX, txtDictation.getTextSize(),
					getApplicationContext().getResources().getDisplayMetrics());

			int baseSize = Math.round(baseSizeConverted);

            // Steps down by 5 with the same limits, so 20 px gives 15, which is raised to 18. The
            // log text always follows the caption's size.
            int newSize = baseSize - FONT_SIZE_STEP;
            if (newSize > MAX_FONT_SIZE) newSize = MAX_FONT_SIZE;
            if (newSize < MIN_FONT_SIZE) newSize = MIN_FONT_SIZE;
            txtDictation.setTextSize(TypedValue.COMPLEX_UNIT_PX, newSize);

            txtLog.setTextSize(TypedValue.COMPLEX_UNIT_PX, newSize);
        }
    };

	private View.OnClickListener btnMenu_OnClick = new View.OnClickListener()
	{
		public void onClick(View v)
		{
			// Builds and inflates a new popup on every tap, with fresh listeners each time.
			showMenu();
		}
	};

}
