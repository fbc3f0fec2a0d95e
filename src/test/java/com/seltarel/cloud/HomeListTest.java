/*
 * Tests for HomeList's two pagers (units the user owns and units shared with them), the per-unit
 * menu, the viewers screen and the add-by-code screen. Each test first puts units on `cloud`, then
 * opens the list with listController. That helper waits until both pagers hold the expected number
 * of pages and the loading dialog has closed. nextDialog and sent read what the app showed and
 * which chat messages it sent to units. CallTest, QrCodeTest and WifiSettingTest reuse these
 * static helpers.
 */
package com.seltarel.cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.seltarel.cloud.frame.CirclePageIndicator;

import java.util.List;

import org.junit.Test;
import org.linphone.LinphoneManager;
import org.linphone.core.LinphoneChatMessage;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.CloudServer;

/** The door-phone list and its unit menu: rename, share, delete, add. */
public class HomeListTest extends AppTestBase {

	static CloudServer.Unit unit(String model, String owner) {
		// The MAC is upper case, so lower-case lookups elsewhere test matching that ignores case.
		String mac = unique("00AA").toUpperCase();
		CloudServer.Unit u = cloud.addUnit(unique("CODE"), mac, model, "5" + mac, "Door " + mac, new byte[0]);
		// A null owner leaves the unit unclaimed, so it can be added by its code.
		u.owner = owner;
		return u;
	}

	static HomeList openList(int owned, int shared) {
		return listController(owned, shared).get();
	}

	static ActivityController<HomeList> listController(int owned, int shared) {
		ActivityController<HomeList> c = Robolectric.buildActivity(HomeList.class).setup();
		HomeList list = c.get();
		// An owned count of 1 is also what the add page gives when the user owns nothing. This
		// wait can throw if no dialog has been shown yet.
		waitFor(() -> pages(list, R.id.ViewPager1) == owned && pages(list, R.id.ViewPager2) == shared
				&& !ShadowAlertDialog.getLatestDialog().isShowing());
		return c;
	}

	static int pages(HomeList list, int pagerId) {
		ViewPager pager = (ViewPager) list.findViewById(pagerId);
		// -1 while no adapter is set, so an expected count of 0 is not matched before the list has
		// loaded.
		return pager.getAdapter() == null ? -1 : pager.getAdapter().getCount();
	}

	static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	/** Opens the unit menu of the first owned page and picks an item. */
	static void menu(HomeList list, int item) {
		// findViewById returns the first menu button in the tree, the one on the first owned page.
		// Items 0 to 3 are rename, share, delete and Wi-Fi settings.
		list.findViewById(R.id.imageButton1).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
		// Runs the work the picked item posted, such as showing its dialog or starting an
		// activity.
		shadowOf(Looper.getMainLooper()).idle();
	}

	static AlertDialog nextDialog(AlertDialog before) {
		// Progress dialogs shown while a request runs are skipped, so the result is the dialog the
		// user acts on. Pass null when no dialog has been shown yet.
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != before
				&& !(ShadowAlertDialog.getLatestAlertDialog() instanceof android.app.ProgressDialog));
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	static boolean sent(String to, String text) {
		// Both the peer and the text must match exactly.
		for (LinphoneChatMessage m : LinphoneManager.getLc().getSentMessages())
			if (m.getPeer().equals(to) && m.getText().equals(text))
				return true;
		return false;
	}

	@Test
	public void listShowsOwnedAndSharedUnitsWithDotsAndHelpOnFirstStart() {
		String me = loggedInUser();
		// Help not yet seen, so the list starts helpView first.
		cp().setHelp(false);
		CloudServer.Unit mine = unit("DP106", me);
		CloudServer.Unit other = unit("DP104", "someone");
		other.viewers.add(me);
		unit("DP107", me);
		// Two owned units and one unit shared by "someone".
		HomeList list = openList(2, 1);
		assertEquals(helpView.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
		assertEquals(2, ((CirclePageIndicator) list.findViewById(R.id.indicator1)).getPageCount());
		assertEquals(1, ((CirclePageIndicator) list.findViewById(R.id.indicator2)).getPageCount());
		View ownedPage = ((ViewPager) list.findViewById(R.id.ViewPager1)).getChildAt(0);
		View sharedPage = ((ViewPager) list.findViewById(R.id.ViewPager2)).getChildAt(0);
		assertTrue(text(ownedPage, R.id.textView1).startsWith("Door "));
		assertEquals(mine.name, text(((ViewPager) list.findViewById(R.id.ViewPager1)).getChildAt(1), R.id.textView1));
		assertEquals(other.name, text(sharedPage, R.id.textView1));
		// Shared pages hide the menu button, because only an owner can rename, share or delete a
		// unit.
		assertEquals(View.INVISIBLE, sharedPage.findViewById(R.id.imageButton1).getVisibility());
	}

	@Test
	public void withoutAnAccountTheListGivesWayToTheLoginAlone() throws Exception {
		cp().setHelp(true);
		HomeList list = Robolectric.buildActivity(HomeList.class).setup().get();
		assertTrue(list.isFinishing());
		assertEquals(DoorGuardRLView.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
		// About a second of real time with the looper idled, to give any background work a chance
		// to replace the progress dialog.
		for (int i = 0; i < 50; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		// The progress dialog is still the latest one, so no error dialog was raised on top of the
		// login.
		assertTrue(ShadowAlertDialog.getLatestAlertDialog() instanceof android.app.ProgressDialog);
	}

	@Test
	public void noOwnedUnitShowsTheAddPage() {
		loggedInUser();
		HomeList list = openList(1, 0);
		View page = ((ViewPager) list.findViewById(R.id.ViewPager1)).getChildAt(0);
		// With no owned units, the one owned page is the add page, and it has no menu.
		assertEquals(list.getString(R.string.no_dp_add_dp), text(page, R.id.textView1));
		assertEquals(View.INVISIBLE, page.findViewById(R.id.imageButton1).getVisibility());
		assertNull(shadowOf(list).getNextStartedActivity());
	}

	@Test
	public void renameAUnit() {
		CloudServer.Unit u = unit("DP104", loggedInUser());
		HomeList list = openList(1, 0);
		menu(list, 0);
		AlertDialog nameDialog = nextDialog(null);
		EditText name = (EditText) nameDialog.findViewById(R.id.dialog_set_auth_uname_txt);
		assertEquals(u.name, name.getText().toString());
		name.setText("");
		// An empty name is refused with a message and leaves the cloud's name as it was.
		press(nameDialog, AlertDialog.BUTTON_POSITIVE);
		assertEquals(list.getString(R.string.nameempty), shadowOf(nextDialog(nameDialog)).getMessage());

		AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
		menu(list, 0);
		nameDialog = nextDialog(error);
		((EditText) nameDialog.findViewById(R.id.dialog_set_auth_uname_txt)).setText("Front door");
		press(nameDialog, AlertDialog.BUTTON_POSITIVE);
		assertEquals(list.getString(R.string.c_dp_name), shadowOf(nextDialog(nameDialog)).getMessage());
		// The new name reaches the cloud before the success message. The page label then updates
		// on its own.
		assertEquals("Front door", u.name);
		waitFor(() -> text(((ViewPager) list.findViewById(R.id.ViewPager1)).getChildAt(0), R.id.textView1).equals("Front door"));
	}

	@Test
	public void shareAUnitAndStopSharing() {
		String friend = unique("friend");
		cloud.register(friend, "x");
		CloudServer.Unit u = unit("DP104", loggedInUser());
		HomeList list = openList(1, 0);
		menu(list, 1);
		Intent intent = shadowOf(list).getNextStartedActivity();
		assertEquals(ViewList.class.getName(), intent.getComponent().getClassName());
		ViewList viewers = Robolectric.buildActivity(ViewList.class, intent).setup().get();
		ListView listView = (ListView) viewers.findViewById(R.id.listView1);
		waitFor(() -> !ShadowAlertDialog.getLatestDialog().isShowing());

		viewers.findViewById(R.id.add_view).performClick();
		AlertDialog add = ShadowAlertDialog.getLatestAlertDialog();
		press(add, AlertDialog.BUTTON_POSITIVE);
		// An empty account is refused before any request is sent.
		assertEquals(viewers.getString(R.string.accempty), shadowOf(nextDialog(add)).getMessage());

		viewers.findViewById(R.id.add_view).performClick();
		add = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) add.findViewById(R.id.dialog_set_auth_uname_txt)).setText(friend);
		press(add, AlertDialog.BUTTON_POSITIVE);
		waitFor(() -> listView.getAdapter().getCount() == 1);
		// The share is stored on the cloud, and "reload" is sent so the unit picks up its new
		// viewer list.
		assertEquals(List.of(friend), u.viewers);
		assertTrue(sent(u.sipId, "reload"));

		// Cleared so the next check proves that removing the share sends a new "reload".
		LinphoneManager.getLc().getSentMessages().clear();
		listView.getAdapter().getView(0, null, listView).findViewById(R.id.button_delete).performClick();
		press(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
		waitFor(() -> listView.getAdapter().getCount() == 0);
		assertTrue(u.viewers.isEmpty());
		assertTrue(sent(u.sipId, "reload"));
	}

	@Test
	public void deleteAUnit() {
		CloudServer.Unit u = unit("DP104", loggedInUser());
		HomeList list = openList(1, 0);
		menu(list, 2);
		assertEquals("Delete DoorPhone", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		press(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
		// Deleting clears the unit's owner on the cloud, and the owned pager falls back to the add
		// page.
		waitFor(() -> u.owner == null && !ShadowAlertDialog.getLatestDialog().isShowing());
		waitFor(() -> text(((ViewPager) list.findViewById(R.id.ViewPager1)).getChildAt(0), R.id.textView1)
				.equals(list.getString(R.string.no_dp_add_dp)));
	}

	@Test
	public void addAUnitByItsCodeThenTheListReloadsAndTellsOwnedUnits() {
		String me = loggedInUser();
		CloudServer.Unit old = unit("DP104", me);
		CloudServer.Unit u = unit("DP107", null);
		AddDP add = Robolectric.buildActivity(AddDP.class).setup().get();
		add.findViewById(R.id.bt_sumit).performClick();
		// An empty code is refused with a message before the cloud is asked.
		assertEquals(add.getString(R.string.active_code), shadowOf(nextDialog(null)).getMessage());

		((EditText) add.findViewById(R.id.editText1)).setText("NO-SUCH-CODE");
		add.findViewById(R.id.bt_sumit).performClick();
		// The cloud's error text is shown as it is.
		assertEquals("No door phone has this code.", shadowOf(nextDialog(ShadowAlertDialog.getLatestAlertDialog())).getMessage());

		((EditText) add.findViewById(R.id.editText1)).setText(u.code);
		add.findViewById(R.id.bt_sumit).performClick();
		AlertDialog done = nextDialog(ShadowAlertDialog.getLatestAlertDialog());
		// A valid code makes the logged-in user the owner. Confirming closes AddDP and returns to
		// HomeList.
		assertEquals(add.getString(R.string.success), shadowOf(done).getTitle());
		assertEquals(me, u.owner);
		press(done, AlertDialog.BUTTON_POSITIVE);
		assertTrue(add.isFinishing());
		assertEquals(HomeList.class.getName(), shadowOf(add).getNextStartedActivity().getComponent().getClassName());

		openList(2, 0);
		// Loading the list sends "reload" to every owned unit, old and new.
		assertTrue(sent(old.sipId, "reload"));
		assertTrue(sent(u.sipId, "reload"));
	}
}
