package com.minedor;

import static com.jalsavex.home.TestSupport.held;
import static com.jalsavex.home.TestSupport.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.widget.EditText;
import android.widget.TextView;

import com.jalsavex.home.BaseActivity;
import com.jalsavex.home.R;
import com.jalsavex.home.TestSupport;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AccountTest {

	static final String SERVER = TestSupport.SERVER;

	@Before
	public void loggedOut() {
		BaseActivity.regNumber = null;
		BaseActivity.name = null;
	}

	private static void type(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	private static String shown(final Activity activity, final int id) throws Exception {
		until(() -> ((TextView) activity.findViewById(id)).getText().length() > 0);
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** Fills a form's fields (id, text, id, text...), submits it and returns the answer shown in message. */
	private static String submit(Class<? extends Activity> form, int message, Object... fields) throws Exception {
		Activity activity = Robolectric.buildActivity(form).setup().get();
		for (int i = 0; i < fields.length; i += 2)
			type(activity, (Integer) fields[i], (String) fields[i + 1]);
		activity.findViewById(R.id.submit_button).performClick();
		return shown(activity, message);
	}

	private static String signUp(String name, String contact, String email, String password) throws Exception {
		return submit(RegistrationActivity.class, R.id.result, R.id.name_edit, name, R.id.contact_edit, contact,
				R.id.email_edit, email, R.id.pass_edit, password);
	}

	private static JSONObject heldUser(String contact) throws Exception {
		JSONArray users = held("users");
		for (int i = 0; i < users.length(); i++)
			if (users.getJSONObject(i).getString("CONTACT").equals(contact))
				return users.getJSONObject(i);
		return null;
	}

	@Test
	public void signUpPostsTheFormAndShowsTheServersAnswer() throws Exception {
		assertEquals("Registration successful.", signUp("Asha", "5551001", "asha@example.com", "secret"));
		JSONObject user = heldUser("5551001");
		assertEquals("Asha", user.getString("USER_NAME"));
		assertEquals(new StringEncrypter("YOUR_ENCRYPTION_KEY").encrypt("secret"), user.getString("PASSWORD"));
		assertNotEquals("secret", user.getString("PASSWORD"));

		assertEquals("Contact 5551001 is already registered.", signUp("Other", "5551001", "o@example.com", "x"));
		assertEquals("Please fill in contact.", signUp("Nobody", "", "n@example.com", "x"));
	}

	@Test
	public void loginStoresTheUserAndAWrongPasswordFails() throws Exception {
		signUp("Ravi", "5551002", "ravi@example.com", "right");
		final Activity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		login.getSharedPreferences("iChatPref", Context.MODE_PRIVATE).edit().putString("registration_id", "reg-1002").commit();
		type(login, R.id.contact_edit, "5551002");
		type(login, R.id.pass_edit, "wrong");
		login.findViewById(R.id.submit_button).performClick();
		until(() -> login.findViewById(R.id.login_message).isShown());
		assertEquals("Authentication failed.", ((TextView) login.findViewById(R.id.login_message)).getText().toString());
		assertNull(BaseActivity.regNumber);

		type(login, R.id.pass_edit, "right");
		login.findViewById(R.id.submit_button).performClick();
		until(() -> BaseActivity.regNumber != null);
		assertEquals("5551002", BaseActivity.regNumber);
		assertEquals("Ravi", BaseActivity.name);
		assertTrue(login.isFinishing());
		assertEquals("reg-1002", heldUser("5551002").getString("DEVICE_ID"));
	}

	@Test
	public void changePasswordNeedsTheCurrentOne() throws Exception {
		signUp("Mina", "5551003", "mina@example.com", "old");
		assertEquals("Contact or current password is wrong.", submit(ChangePass.class, R.id.change_pass_message,
				R.id.contact_edit, "5551003", R.id.curr_pass_edit, "not it", R.id.new_pass_edit, "new"));
		assertEquals("Password changed.", submit(ChangePass.class, R.id.change_pass_message,
				R.id.contact_edit, "5551003", R.id.curr_pass_edit, "old", R.id.new_pass_edit, "new"));
		assertEquals(new StringEncrypter("YOUR_ENCRYPTION_KEY").encrypt("new"), heldUser("5551003").getString("PASSWORD"));
	}

	@Test
	public void forgotPasswordMailsARegisteredUser() throws Exception {
		signUp("Omar", "5551004", "omar@example.com", "pw");
		assertEquals("No user with this contact and e-mail.", submit(ForgotPass.class, R.id.send_pass_message,
				R.id.contact_edit, "5551004", R.id.email_edit, "someone@example.com"));
		assertEquals("Your password has been mailed to omar@example.com.", submit(ForgotPass.class, R.id.send_pass_message,
				R.id.contact_edit, "5551004", R.id.email_edit, "omar@example.com"));
		JSONArray mails = held("mails");
		assertEquals("5551004", mails.getJSONObject(mails.length() - 1).getString("CONTACT"));
	}
}
