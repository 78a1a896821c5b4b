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

	private static Activity signUp(String name, String contact, String email, String password) {
		Activity signUp = Robolectric.buildActivity(RegistrationActivity.class).setup().get();
		type(signUp, R.id.name_edit, name);
		type(signUp, R.id.contact_edit, contact);
		type(signUp, R.id.email_edit, email);
		type(signUp, R.id.pass_edit, password);
		signUp.findViewById(R.id.submit_button).performClick();
		return signUp;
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
		assertEquals("Registration successful.", shown(signUp("Asha", "5551001", "asha@example.com", "secret"), R.id.result));
		JSONObject user = heldUser("5551001");
		assertEquals("Asha", user.getString("USER_NAME"));
		assertEquals(new StringEncrypter("YOUR_ENCRYPTION_KEY").encrypt("secret"), user.getString("PASSWORD"));
		assertNotEquals("secret", user.getString("PASSWORD"));

		assertEquals("Contact 5551001 is already registered.", shown(signUp("Other", "5551001", "o@example.com", "x"), R.id.result));
		assertEquals("Please fill in contact.", shown(signUp("Nobody", "", "n@example.com", "x"), R.id.result));
	}

	@Test
	public void loginStoresTheUserAndAWrongPasswordFails() throws Exception {
		shown(signUp("Ravi", "5551002", "ravi@example.com", "right"), R.id.result);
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
		shown(signUp("Mina", "5551003", "mina@example.com", "old"), R.id.result);
		Activity change = Robolectric.buildActivity(ChangePass.class).setup().get();
		type(change, R.id.contact_edit, "5551003");
		type(change, R.id.curr_pass_edit, "not it");
		type(change, R.id.new_pass_edit, "new");
		change.findViewById(R.id.submit_button).performClick();
		assertEquals("Contact or current password is wrong.", shown(change, R.id.change_pass_message));

		change = Robolectric.buildActivity(ChangePass.class).setup().get();
		type(change, R.id.contact_edit, "5551003");
		type(change, R.id.curr_pass_edit, "old");
		type(change, R.id.new_pass_edit, "new");
		change.findViewById(R.id.submit_button).performClick();
		assertEquals("Password changed.", shown(change, R.id.change_pass_message));
		assertEquals(new StringEncrypter("YOUR_ENCRYPTION_KEY").encrypt("new"), heldUser("5551003").getString("PASSWORD"));
	}

	@Test
	public void forgotPasswordMailsARegisteredUser() throws Exception {
		shown(signUp("Omar", "5551004", "omar@example.com", "pw"), R.id.result);
		Activity forgot = Robolectric.buildActivity(ForgotPass.class).setup().get();
		type(forgot, R.id.contact_edit, "5551004");
		type(forgot, R.id.email_edit, "someone@example.com");
		forgot.findViewById(R.id.submit_button).performClick();
		assertEquals("No user with this contact and e-mail.", shown(forgot, R.id.send_pass_message));

		forgot = Robolectric.buildActivity(ForgotPass.class).setup().get();
		type(forgot, R.id.contact_edit, "5551004");
		type(forgot, R.id.email_edit, "omar@example.com");
		forgot.findViewById(R.id.submit_button).performClick();
		assertEquals("Your password has been mailed to omar@example.com.", shown(forgot, R.id.send_pass_message));
		JSONArray mails = held("mails");
		assertEquals("5551004", mails.getJSONObject(mails.length() - 1).getString("CONTACT"));
	}
}
