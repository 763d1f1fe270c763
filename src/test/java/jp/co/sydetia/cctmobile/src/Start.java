package jp.co.sydetia.cctmobile.src;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app: Robolectric, the app's host here, launches Main, and this prints what the menu
 * shows. Run by the README's start command (mvn -q test -Dtest=Start); not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

	@Test
	public void start() {
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		ViewGroup menu = main.findViewById(R.id.RelativeLayout01);
		System.out.println(main.getTitle());
		for (int i = 0; i < menu.getChildCount(); i++) {
			View view = menu.getChildAt(i);
			if (view instanceof Button) {
				System.out.println("[ " + ((Button) view).getText() + " ]");
			}
		}
	}
}
