/*
 * Shows eight monospace text lines sent by the connected device in text mode, and passes button
 * presses back as one-shot codes through HoTTAdapter.setTextButtonToUseOnce. onResume binds the
 * views, hands this activity's handler to the connected thread, switches it to text mode and sets
 * sensor type 0, and onStop switches text mode off again. Each text page arrives as a Message on
 * SmartBoxTextUpdateHandler, which calls updateText to split, recolour and show the lines. The
 * options menu hides sensors not flagged in the "detected_sensors" intent extra, and choosing one
 * sends that sensor's type code to the connected thread.
 */
package com.meltetor.hott.viewer;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import gde.device.meltetor.HoTTAdapter;

import java.lang.ref.WeakReference;

public class SmartBoxActivity extends AppCompatActivity
{
	private final static String												$CLASS_NAME							= "SmartBoxActivity";
	/**
	 * Minimum gap between codes sent while the up or down button is held, since their touch
	 * listeners fire on every touch event.
	 */
	private final static int													ON_TOUCH_REPETITION_TIME_MS	= 250;

	TextView[]																lines;
	ImageButton																buttonUp, buttonDown, buttonBack, buttonNext;
	Button																		buttonSet;
	/**
	 * Flag i decides whether menu item i is shown. Flags stay false, hiding the item, unless the
	 * intent extra sets them.
	 */
	final boolean[]														sensorTypes							= new boolean[6];
	/**
	 * Set by updateText when any line carries high-bit characters. While set, the codes sent by
	 * the up and down buttons are swapped.
	 */
	boolean																		isLineInEditMode				= false;
	/**
	 * Time of the last up or down code, with 0 meaning none yet. Both buttons share it, so they
	 * also share one throttle.
	 */
	long																			lastOnTouchEvent_ms			= 0;
	int																				fontSizeValue;

	public final SmartBoxTextUpdateHandler	handlerSmartBoxView;

	public SmartBoxActivity()
	{
		// Created in the constructor, which runs on the main thread, so the handler is bound to
		// the main looper and handleMessage may update views.
		this.handlerSmartBoxView = new SmartBoxTextUpdateHandler(this);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		if (HottDataViewer.DEBUG) Log.d($CLASS_NAME, "+ ON CREATE +");
		super.onCreate(savedInstanceState);
		
		// apply the configured screen orientation
		setRequestedOrientation(Preferences.getScreenOrientation(HottDataViewer.context));

		setContentView(R.layout.smart_box);
		// Only the array is created here, and its entries stay null until onResume. This is why
		// updateText relies on onResume having run, which is also where the handler is first
		// registered.
		this.lines = new TextView[8];

		// At most six flags are copied. A shorter array leaves the remaining flags false.
		if (getIntent().getExtras() != null && getIntent().getExtras().getBooleanArray("detected_sensors") != null) updateSensorTypes(getIntent().getExtras().getBooleanArray("detected_sensors"));
	}

	@SuppressLint("ClickableViewAccessibility")
	@Override
	protected void onResume()
	{
		if (HottDataViewer.DEBUG) Log.d($CLASS_NAME, "++ ON RESUME ++");

		// Re-read on every resume so a changed font preference applies on return. It is used as a
		// size in points.
		this.fontSizeValue = Preferences.getFontSizeValueTextMode(HottDataViewer.context);
		this.lines[0] = (TextView) findViewById(R.id.line_0);
		this.lines[0].setTypeface(Typeface.MONOSPACE);
		this.lines[0].setTextSize(TypedValue.COMPLEX_UNIT_PT, 1.0f * this.fontSizeValue);
		this.lines[1] = (TextView) findViewById(R.id.line_1);
		this.lines[1].setTypeface(Typeface.MONOSPACE);
		this.lines[1].setTextSize(TypedValue.COMPLEX_UNIT_PT, 1.0f * this.fontSizeValue);
		this.lines[2] = (TextView) findViewById(R.id.line_2);
		this.lines[2].setTypeface(Typeface.MONOSPACE);
		this.lines[2].setTextSize(TypedValue.COMPLEX_UNIT_PT, 1.0f * this.fontSizeValue);
		this.lines[3] = (TextView) findViewById(R.id.line_3);
		this.lines[3].setTypeface(Typeface.MONOSPACE);
		this.lines[3].setTextSize(TypedValue.COMPLEX_UNIT_PT, 1.0f * this.fontSizeValue);
		this.lines[4] = (TextView) findViewById(R.id.line_4);
		this.lines[4].setTypeface(Typeface.MONOSPACE);
		this.lines[4].setTextSize(TypedValue.COMPLEX_UNIT_PT, 1.0f * this.fontSizeValue);
		this.lines[5] = (TextView) findViewById(R.id.line_5);
		this.lines[5].setTypeface(Typeface.MONOSPACE);
		this.lines[5].setTextSize(TypedValue.COMPLEX_UNIT_PT, 1.0f * this.fontSizeValue);
		this.lines[6] = (TextView) findViewById(R.id.line_6);
		this.lines[6].setTypeface(Typeface.MONOSPACE);
		this.lines[6].setTextSize(TypedValue.COMPLEX_UNIT_PT, 1.0f * this.fontSizeValue);
		this.lines[7] = (TextView) findViewById(R.id.line_7);
		this.lines[7].setTypeface(Typeface.MONOSPACE);
		this.lines[7].setTextSize(TypedValue.COMPLEX_UNIT_PT, 1.0f * this.fontSizeValue);

		this.buttonUp = (ImageButton) findViewById(R.id.button_up);
		this.buttonUp.setOnTouchListener(new View.OnTouchListener()
		{
			@SuppressLint("ClickableViewAccessibility")
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				// A code is sent only if more than 250 ms have passed. With the last code at 1000
				// ms, a touch at 1200 gives 50 and is skipped, while one at 1251 gives -1 and is
				// sent. Returning true consumes every event, so no click follows.
				if (SmartBoxActivity.this.lastOnTouchEvent_ms == 0 || SmartBoxActivity.this.lastOnTouchEvent_ms + ON_TOUCH_REPETITION_TIME_MS - System.currentTimeMillis() < 0)
				{
					if (SmartBoxActivity.this.isLineInEditMode)
						HoTTAdapter.setTextButtonToUseOnce((byte) 0x0D);
					else
						HoTTAdapter.setTextButtonToUseOnce((byte) 0x0B);
					
					SmartBoxActivity.this.lastOnTouchEvent_ms = System.currentTimeMillis();
				}				
				return true;
			}
		});
		this.buttonDown = (ImageButton) findViewById(R.id.button_down);
		this.buttonDown.setOnTouchListener(new View.OnTouchListener()
		{
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				// Same throttle as the up button, and in edit mode the same two codes, in the
				// opposite order.
				if (SmartBoxActivity.this.lastOnTouchEvent_ms == 0 || SmartBoxActivity.this.lastOnTouchEvent_ms + ON_TOUCH_REPETITION_TIME_MS - System.currentTimeMillis() < 0)
				{
					if (SmartBoxActivity.this.isLineInEditMode)
						HoTTAdapter.setTextButtonToUseOnce((byte) 0x0B);
					else
						HoTTAdapter.setTextButtonToUseOnce((byte) 0x0D);
					
					SmartBoxActivity.this.lastOnTouchEvent_ms = System.currentTimeMillis();
				}
				return true;
			}
		});
		this.buttonBack = (ImageButton) findViewById(R.id.button_back);
		// Back, next and set use click listeners, so each tap sends its code exactly once, without
		// the throttle.
		this.buttonBack.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				HoTTAdapter.setTextButtonToUseOnce((byte) 0x07);
			}
		});
		this.buttonNext = (ImageButton) findViewById(R.id.button_next);
		this.buttonNext.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				HoTTAdapter.setTextButtonToUseOnce((byte) 0x0E);
			}
		});
		this.buttonSet = (Button) findViewById(R.id.button_set);
		this.buttonSet.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				HoTTAdapter.setTextButtonToUseOnce((byte) 0x09);
			}
		});

		// Without a service and a connected thread, nothing is registered and no text arrives.
		// Sensor type 0 is also what the menu's default case sends.
		if (HottDataViewer.context.getDataGatheringService() != null && HottDataViewer.context.getDataGatheringService().connectedThread != null)
		{
			HottDataViewer.context.getDataGatheringService().connectedThread.setSmartBoxTextUpdateHandler(this.handlerSmartBoxView);
			HottDataViewer.context.getDataGatheringService().connectedThread.switchToTextMode(true);
			HottDataViewer.context.getDataGatheringService().connectedThread.setSensorType((byte) 0x00);
		}

		super.onResume();
	}

	/**
	 * update the text lines, 21 characters each; characters with the high bit set mark a line in edit mode
	 */
	protected void updateText(String text) 
	{
		// Empty text is ignored. Any other text must hold at least 168 characters, eight lines of
		// 21, or substring throws.
		if (text.length() > 0)
		{
			boolean isAnyLineInEditMode = false;
			for (int i = 0; i < this.lines.length; i++)
			{
				StringBuilder line = new StringBuilder(text.substring(i * 21, i * 21 + 21));
				boolean isEditMode = false;
				for (int j = 0; j < line.length(); j++)
				{
					// Characters with the high bit set are cut to 7 bits, so 0x85 becomes 0x05,
					// and their line is then drawn white on red.
					if (line.charAt(j) >= 0x80)
					{
						line.setCharAt(j, (char) (line.charAt(j) & 0x7F));
						isEditMode = true;
					}
				}
				if (isEditMode)
				{
					this.isLineInEditMode = true;
					this.lines[i].setBackgroundColor(Color.RED);
					this.lines[i].setTextColor(Color.WHITE);
					isAnyLineInEditMode = true;
				}
				else
				{
					this.lines[i].setBackgroundColor(Color.WHITE);
					this.lines[i].setTextColor(Color.BLACK);
				}
				this.lines[i].setText(line.toString());
				// The flag is cleared only while no earlier line was in edit mode, so after the
				// loop it is true exactly when some line had a high-bit character.
				if (!isAnyLineInEditMode) this.isLineInEditMode = false;
				if (HottDataViewer.INFO) Log.i($CLASS_NAME, "!" + line.toString() + "!");
			}
		}
	}

	protected void updateSensorTypes(boolean[] types)
	{
		for (int i = 0; i < types.length && i < this.sensorTypes.length; i++)
			this.sensorTypes[i] = types[i];
	}

	@Override
	protected void onPause()
	{
		if (HottDataViewer.DEBUG) Log.d($CLASS_NAME, "-- ON PAUSE --");

		super.onPause();
	}

	@Override
	public void onStop()
	{
		if (HottDataViewer.DEBUG) Log.d($CLASS_NAME, "-- ON STOP --");
		// Only text mode is switched off here. The handler stays set on the connected thread.
		if (HottDataViewer.context.getDataGatheringService() != null && HottDataViewer.context.getDataGatheringService().connectedThread != null) HottDataViewer.context.getDataGatheringService().connectedThread.switchToTextMode(false);

		super.onStop();
	}

	@Override
	protected void onDestroy()
	{
		if (HottDataViewer.DEBUG) Log.d($CLASS_NAME, "- ON DESTROY -");

		super.onDestroy();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// inflate menu
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.smart_box_menu, menu);

		// Flags map to menu items by position, so the menu needs at least six items for getItem to
		// succeed.
		for (int i = 0; i < this.sensorTypes.length; i++)
		{
			// hide sensors not detected
			if (!this.sensorTypes[i]) menu.getItem(i).setVisible(false);
		}

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// As in onResume, a sensor can only be chosen while a device is connected.
		if (HottDataViewer.context.getDataGatheringService() == null || HottDataViewer.context.getDataGatheringService().connectedThread == null) return super.onOptionsItemSelected(item);
		switch (item.getItemId())
		{
		case R.id.eam:
			HottDataViewer.context.getDataGatheringService().connectedThread.setSensorType((byte) 0xE0);
			break;
		case R.id.esc:
			HottDataViewer.context.getDataGatheringService().connectedThread.setSensorType((byte) 0xC0);
			break;
		case R.id.gam:
			HottDataViewer.context.getDataGatheringService().connectedThread.setSensorType((byte) 0xD0);
			break;
		case R.id.vario:
			HottDataViewer.context.getDataGatheringService().connectedThread.setSensorType((byte) 0x90);
			break;
		case R.id.gps:
			HottDataViewer.context.getDataGatheringService().connectedThread.setSensorType((byte) 0xA0);
			break;

		// Connection items fall through to the superclass without changing the sensor type.
		case R.id.bt_request_connect_start_data_gathering:
		case R.id.bt_request_connect_start_data_gathering_action:
			//nothing to do here
			break;

		// Any other item resets the sensor type to 0.
		default:
			HottDataViewer.context.getDataGatheringService().connectedThread.setSensorType((byte) 0x00);
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Receives the text pages and displays them in the parent activity.
	 */
	public static class SmartBoxTextUpdateHandler extends Handler
	{
		// keep a weak reference of the OuterClassInstance
		private final WeakReference<SmartBoxActivity> parentRef;

		public SmartBoxTextUpdateHandler(SmartBoxActivity parentInstance)
		{
			// The connected thread keeps this handler, and the weak reference keeps it from
			// holding the activity in memory.
			this.parentRef = new WeakReference<SmartBoxActivity>(parentInstance);
		}

		@Override
		public void handleMessage(Message msg)
		{
			if (HottDataViewer.INFO) Log.i("SmartBoxTextUpdateHandler", "handler update " + msg.what);
			// msg.obj must be non-null, and its string form is the whole page passed to
			// updateText.
			String text = msg.obj.toString();
			if (HottDataViewer.INFO) Log.i("SerialDataGatherer", text);
			this.parentRef.get().updateText(text);
		}
	}
}
