package com.meltetor.hott.viewer;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.view.menu.MenuItemImpl;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TableRow;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The README's start command, not part of the test run (surefire excludes it): starts the viewer as the launcher
 * would with the stand-ins ready, prints the main screen, connects to the paired receiver stand-in through the menu
 * and the device list, prints the screen with live values and draws it to target/main-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp extends ViewerTestBase {
	@Test
	public void start() throws Exception {
		this.receiver = bluetoothReceiver();
		startViewer();
		print("started");

		pickPairedDeviceAndConnect();
		waitFor(() -> this.viewer.getDataGatheringService().getState() == DataGatheringService.STATE_CONNECTED && !tableValue(1).isEmpty());
		print("connected to " + ADDRESS);

		View decor = this.viewer.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		File png = new File("target", "main-screen.png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("screen " + bitmap.getWidth() + " x " + bitmap.getHeight() + " written to " + png.getAbsolutePath());
	}

	/** title, page, table rows and menu entries as the main screen shows them */
	private void print(String when) {
		idle();
		Toolbar toolbar = this.viewer.findViewById(android.support.v7.appcompat.R.id.action_bar);
		StringBuilder sb = new StringBuilder("=== main screen, " + when + " ===\n");
		sb.append("title: ").append(toolbar.getTitle()).append('\n');
		sb.append("page: ").append(this.viewer.viewPager.getCurrentItem()).append(" of ").append(this.viewer.viewPager.getAdapter().getCount()).append(" (")
				.append(this.viewer.pagerAdapter.getItem(this.viewer.viewPager.getCurrentItem()).getClass().getSimpleName()).append(")\n");
		sb.append("table rows (name | value | max | min):\n");
		for (int i = 0; i < DataTableView.dataTable.getChildCount(); i++) {
			TableRow row = (TableRow) DataTableView.dataTable.getChildAt(i);
			ViewGroup minMax = (ViewGroup) row.getChildAt(2);
			sb.append(String.format("  %-24s | %10s | %10s | %10s%n", text(row.getChildAt(0)), text(row.getChildAt(1)), text(minMax.getChildAt(0)), text(minMax.getChildAt(1))));
		}
		sb.append("menu:\n");
		Menu menu = toolbar.getMenu();
		for (int i = 0; i < menu.size(); i++) {
			MenuItem item = menu.getItem(i);
			if (item.isVisible())
				sb.append("  ").append(item.getTitle()).append(item.isEnabled() ? "" : " (disabled)").append(((MenuItemImpl) item).isActionButton() ? " (action icon)" : "").append('\n');
		}
		System.out.print(sb);
	}

	/** @return the text as shown: none for a hidden view */
	private static String text(View view) {
		return view.isShown() ? ((TextView) view).getText().toString() : "";
	}
}
