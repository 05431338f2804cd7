/*
 * Drives the postcard flow up to the address form and fills the form from the device contacts,
 * which a ContentProvider registered under the contacts authority supplies. It first checks how
 * the empty form validates. It then presses the last child of the form's toolbar, answers the
 * started picker intent with a data URI ending in 7, and waits until the form shows the contact.
 * Finally it edits street and house number, accepts through the address check dialog, and reads
 * the zip stored on the postcard's address area.
 */
package de.brilaro.cewe.postcard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;

import androidx.appcompat.widget.Toolbar;

import org.junit.Test;
import java.util.ArrayList;
import de.brilaro.cewe.applib.core.ui.form.TextInputWithHint;
import de.brilaro.cewe.cewefotowelt.ui.task.editor.EditorTextBarTest;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.ui.form.model.FieldName;
import de.brilaro.cewe.applib.postcard.ui.task.editor.UIS_EditorPostcard;
import de.brilaro.cewe.applib.postcard.ui.task.editor.menubars.ViewAddressPostcard;
import de.brilaro.cewe.cewefotowelt.AppStart;
import de.brilaro.cewe.cewefotowelt.ProductFlow;
import de.brilaro.cewe.cewefotowelt.ui.UIController;
import de.brilaro.cewe.wdyppm.v1.AreaHtmlWithAddress;
import de.brilaro.cewe.wdyppm.v1.UID;

public class PostcardAddressBookTest extends AppStart {

	/**
	 * The address form's address-book button opens the contacts picker (the user has allowed
	 * reading contacts); the picked contact's name and postal address fill the form, and the address check
	 * takes it with the zip it suggests.
	 */
	@Test
	public void aPickedContactFillsTheAddressForm() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		UIController ui = ProductFlow.up();
		// Registering the provider under the real contacts authority routes the app's contact
		// queries to Contacts below.
		Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
		ProductFlow.tap(ui, app.getString(de.brilaro.cewe.cewefotowelt.R.string.startscreen_product_postcard));
		ProductFlow.until(ui, "postcard editor", () -> ui.getCurrentUIS() instanceof UIS_EditorPostcard);
		Toolbar toolbar = AppStart.findView(ui, Toolbar.class);
		// The cart item shows up on the menu only after a while, so the test waits for it before
		// performing the action.
		ProductFlow.until(ui, "cart action", () -> toolbar.getMenu().findItem(R.id.action_cart) != null);
		toolbar.getMenu().performIdentifierAction(R.id.action_cart, 0);
		ProductFlow.tap(ui, app.getString(R.string.adr_postcard_enter_address));
		// The form lives in a dialog. The supplier returns null until the latest dialog is showing
		// and holds the form.
		ViewAddressPostcard form = ProductFlow.untilFound(ui, "address form", () -> {
			Dialog d = ShadowDialog.getLatestDialog();
			return d != null && d.isShowing() ? AppStart.findView(d.getWindow().getDecorView(), ViewAddressPostcard.class) : null;
		});

		// the empty form's check marks a field; typed into, the field loses its mark
		assertFalse(form.formValidates());
		// Collects every TextInputWithHint in the form and takes the first one with an error.
		// get() fails the test if the check marked none.
		TextInputWithHint marked = EditorTextBarTest.views(form, TextInputWithHint.class, new ArrayList<>()).stream().filter(f -> f.getError() != null).findFirst().get();
		marked.setText("x");
		assertNull(marked.getError());
		marked.setText("");
		// the address-book button: the custom view at the end of the form's toolbar
		Toolbar bar = AppStart.findView(form.getRootView(), Toolbar.class);
		// the form's title whole beside it
		android.widget.TextView title = (android.widget.TextView) AppStart.findText(bar, app.getString(R.string.adr_postcard_enter_address));
		// No ellipsis on the title's last line means the button beside the title does not cut it
		// short.
		assertEquals(0, title.getLayout().getEllipsisCount(title.getLineCount() - 1));
		// The toolbar's last child is pressed as the address-book button.
		bar.getChildAt(bar.getChildCount() - 1).performClick();
		Activity activity = ui.getActivity();
		// Waits until the activity has started an activity for result, then takes its intent.
		Intent pick = ProductFlow.untilFound(ui, "contacts picker", () -> shadowOf(activity).peekNextStartedActivityForResult()).intent;
		assertEquals(StructuredPostal.CONTENT_URI, pick.getData());
		// Answers the way the picker would: RESULT_OK with a data URI whose last segment is 7,
		// which the provider maps to the postal row.
		shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.withAppendedPath(ContactsContract.Data.CONTENT_URI, "7")));
		// The form fills asynchronously. A filled city field shows that the contact has arrived.
		ProductFlow.until(ui, "contact in the form", () -> "Berlin".equals(form.getFieldValue(FieldName.CITY)));
		assertEquals("Erika", form.getFieldValue(FieldName.FIRSTNAME));
		assertEquals("Mustermann", form.getFieldValue(FieldName.LASTNAME));
		assertEquals("Heidestraße 17", form.getFieldValue(FieldName.STREET));
		assertEquals("51147", form.getFieldValue(FieldName.ZIP));
		// the user moves the house number into its field; the check refuses the zip of another city, its suggestion goes onto the postcard
		form.setFieldValue(FieldName.STREET, "Heidestraße");
		form.setFieldValue(FieldName.HOUSE_NO, "17");
		String use = app.getString(R.string.libcewe1_formtrustme_use_address);
		// Taps the labels in order: accept, pick the suggestion by its two-line text, accept
		// again.
		ProductFlow.tap(ui, use, "Heidestraße 17\n10115 Berlin", use);
		// The form hides once the checked address has been taken.
		ProductFlow.until(ui, "checked address", () -> !form.isShown());
		UIS_EditorPostcard<?> editor = (UIS_EditorPostcard<?>) ui.getCurrentUIS();
		// The zip stored on the address area is the suggested one, not the zip from the contact.
		assertEquals("10115", ((ProjectDocumentPostcard) editor.getProject().getModel().get()).getArea(UID.ARTWORK_ADDRESS).getAbstraction(AreaHtmlWithAddress.class).getAddress().getZip());
	}

	/** The device's contacts: one contact (id 3) with a name row and a postal address row (id 7). */
	public static class Contacts extends ContentProvider {
		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
			// A URI ending in 7 is the postal row lookup. Any other URI is answered as the name
			// lookup.
			if (uri.getLastPathSegment().equals("7")) {
				// These are the columns the postal lookup returns. CONTACT_ID 3 links this row to
				// the name row.
				MatrixCursor c = new MatrixCursor(new String[]{StructuredPostal.CONTACT_ID, StructuredPostal.STREET, StructuredPostal.POSTCODE, StructuredPostal.CITY, StructuredPostal.COUNTRY});
				c.addRow(new Object[]{"3", "Heidestraße 17", "51147", "Berlin", "DE"});
				return c;
			}
			MatrixCursor c = new MatrixCursor(new String[]{StructuredName.GIVEN_NAME, StructuredName.FAMILY_NAME});
			// Expects args[0] to be the contact id and args[1] the mime type. The name row is
			// added only for contact 3 with the structured-name type, and otherwise the cursor
			// stays empty.
			if ("3".equals(args[0]) && StructuredName.CONTENT_ITEM_TYPE.equals(args[1])) c.addRow(new Object[]{"Erika", "Mustermann"});
			return c;
		}

		@Override
		public boolean onCreate() {
			// true lets the provider start. The write methods below do nothing and report no
			// change.
			return true;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] selectionArgs) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
			return 0;
		}
	}
}
