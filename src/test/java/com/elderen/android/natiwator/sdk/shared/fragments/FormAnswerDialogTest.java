/*
 * Works through the drawer's ask-a-question form against a stub server. Before launch, the stub's
 * form gets an extra optional number field. The form's tag on the stub is first changed so the app
 * cannot find it: the dialog must close and an error dialog must show. With the right tag the form
 * loads, closes from its toolbar, and is opened again. Three fields are then filled and submitted,
 * and the stub must end up with exactly one answer holding the typed values. The helpers find the
 * showing dialog, collect its text fields in layout order and type into them.
 */
package com.elderen.android.natiwator.sdk.shared.fragments;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.elderen.android.natiwator.sdk.R;
import com.elderen.stubserver.StubServer;
import com.elderen.tradeagent.AppRunner;
import com.elderen.tradeagent.SignedIn;
import com.elderen.tradeagent.shared.activities.MainActivity;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 5: the drawer's "ask a question" form loads from the server and its answer is stored there; a form the server lacks ends in an error. */
@RunWith(RobolectricTestRunner.class)
public class FormAnswerDialogTest {

    private StubServer stub;

    @After
    public void tearDown() {
        if (stub != null) stub.stop();
    }

    /**
     * Returns the first FormAnswerDialog fragment whose dialog is showing, or null, so null means
     * the form is closed.
     */
    private static FormAnswerDialog dialog(FragmentActivity activity) {
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof FormAnswerDialog && ((FormAnswerDialog) fragment).getDialog() != null && ((FormAnswerDialog) fragment).getDialog().isShowing())
                return (FormAnswerDialog) fragment;
        }
        return null;
    }

    /**
     * Walks the view tree depth-first in child order, so the list order matches the layout order
     * that the indexes below rely on.
     */
    private static void editTexts(View view, List<EditText> found) {
        if (view instanceof EditText) found.add((EditText) view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) editTexts(((ViewGroup) view).getChildAt(i), found);
        }
    }

    /**
     * Mirrors a user's edit: the field gains focus, gets the text, then loses focus.
     */
    private static void type(EditText field, String text) {
        field.requestFocus();
        field.setText(text);
        field.clearFocus();
    }

    /** Opens the drawer, scrolls its list to the end and taps "ask a question". */
    private static void openAskQuestion(FragmentActivity main) {
        AppRunner.openDrawer(main);
        RecyclerView items = main.findViewById(R.id.nav_drawer_list);
        // The item sits at the end of the drawer list and a click finds views by text, so the list
        // is scrolled to its last position. It is then given 100 ms to lay out the newly shown
        // rows.
        items.scrollToPosition(items.getAdapter().getItemCount() - 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        AppRunner.click(main.getWindow().getDecorView(), main.getString(R.string.action_ask_question));
    }

    /**
     * Sends the stub a form holding only the first form's id and a new tag. The dialog looks its
     * form up by tag, so this decides whether the form is found.
     */
    private void setFormTag(String tag) {
        JsonObject form = new JsonObject();
        form.add("id", stub.list("forms").get(0).get("id"));
        form.addProperty("tag", tag);
        stub.put("forms", form);
    }

    @Test
    @Config(qualifiers = "ru-rRU")
    public void askQuestionSubmitsTheAnswerToTheServer() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        stub = SignedIn.start();
        // The form asks for a number as well, typed with the Russian decimal comma
        JsonObject stored = stub.list("forms").get(0);
        // A fourth, optional field of the number type is added to the stored form before the app
        // downloads it.
        JsonObject number = new JsonObject();
        number.addProperty("id", "f4000000-0000-4000-8000-000000000004");
        number.addProperty("ownerType", "OrmForm");
        number.add("ownerId", stored.get("id"));
        number.addProperty("lineNumber", 4);
        number.addProperty("fieldTypeId", "form_field_types.number");
        number.addProperty("required", false);
        stored.getAsJsonArray("fieldItems").add(number);
        stub.put("forms", stored);
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        FragmentActivity main = (FragmentActivity) AppRunner.follow(AppRunner.launch(launcher), 10000, activity -> activity instanceof MainActivity);

        // A form the server does not hold: the dialog closes with an error
        setFormTag("другая-форма");
        openAskQuestion(main);
        AppRunner.follow(main, 3000);
        // The unknown tag closes the dialog and shows a dialog whose text includes the error
        // title.
        assertNull(dialog(main));
        Dialog error = ShadowDialog.getLatestDialog();
        assertTrue(error.isShowing());
        assertNotNull(AppRunner.find(error.getWindow().getDecorView(), app.getString(R.string.error)));

        // The tag is restored before the error is dismissed, so the next open fetches the real
        // form.
        setFormTag("ask-question-mobile-app");
        error.dismiss();
        openAskQuestion(main);
        // Waits up to 60000 ms until the dialog shows and its root container is visible, that is,
        // the form has loaded.
        AppRunner.follow(main, 60000, activity -> dialog(main) != null && dialog(main).getView().findViewById(R.id.root_container).getVisibility() == View.VISIBLE);

        // The close icon of its toolbar closes the form
        Toolbar toolbar = dialog(main).getView().findViewById(R.id.toolbar);
        // Every ImageButton child of the toolbar is clicked, which closes the form.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) toolbar.getChildAt(i).performClick();
        }
        AppRunner.follow(main, 1000);
        assertNull(dialog(main));
        openAskQuestion(main);
        AppRunner.follow(main, 60000, activity -> dialog(main) != null && dialog(main).getView().findViewById(R.id.root_container).getVisibility() == View.VISIBLE);
        View form = dialog(main).getView();
        List<EditText> fields = new ArrayList<>();
        // Only the content container is searched, so the fields are the email, question and number
        // fields in that order.
        editTexts(form.findViewById(R.id.content_container), fields);
        type(fields.get(0), "agent@example.com");
        type(fields.get(1), "Как выгрузить заказы?");
        type(fields.get(2), "12,5");
        form.findViewById(R.id.bn_process).performClick();
        // Waits until the stub holds an answer and the dialog has closed after submitting.
        AppRunner.follow(main, 60000, activity -> !stub.list("formAnswers").isEmpty() && dialog(main) == null);

        assertEquals(1, stub.list("formAnswers").size());
        String answer = stub.list("formAnswers").get(0).toString();
        // The number typed with a comma must appear in the stored JSON as 12.5 under answerId.
        assertTrue(answer, answer.contains("agent@example.com") && answer.contains("Как выгрузить заказы?") && answer.contains("\"answerId\":12.5"));
        assertNull(dialog(main));
    }
}
