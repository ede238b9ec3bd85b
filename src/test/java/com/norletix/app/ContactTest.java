/*
 * Tests the contact form on the info screen and the settings field that holds the web-service
 * address. Each test reaches the form through the drawer's info entry and its info_button. Success
 * is checked by the form hiding itself, by a toast and by the mail the MarketService records in
 * its outbox. Failure is checked after the server has been stopped. Changing the address in
 * settings is proved by a second server receiving the next mail while the first one's outbox stays
 * empty.
 */
package com.norletix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import marketservice.MarketService;

import org.junit.Test;

/**
 * The contact form, and the settings screen's web-service address.
 */
public class ContactTest extends AppTestCase {

    /**
     * Opens the info screen from the drawer and shows its contact form, returning the screen's
     * root view.
     */
    private static View contactForm(MainActivity activity) {
        openDrawerEntry(activity, R.string.title_section_info);
        View view = screen(activity).getView();
        click(view, R.id.info_button);
        return view;
    }

    @Test
    public void contactFormSendsTheMessageAndRefusesEmptyFields() throws Exception {
        final MainActivity activity = launch();
        final View view = contactForm(activity);
        type(view, R.id.info_contact_name, "Anna");
        type(view, R.id.info_contact_mail, "anna@example.com");
        type(view, R.id.info_contact_text, "Manca un mercato");
        click(view, R.id.info_contact_send);
        // With the subject left empty the app answers with the alert_email_empty toast, and the
        // empty outbox shows that nothing was sent.
        assertEquals(activity.getString(R.string.alert_email_empty), lastToast());
        assertTrue(server.outbox.isEmpty());

        type(view, R.id.info_contact_subject, "Segnalazione");
        click(view, R.id.info_contact_send);
        waitFor(() -> view.findViewById(R.id.info_contact_layout).getVisibility() == View.GONE);
        assertEquals(activity.getString(R.string.contact_send_success), lastToast());
        assertTrue(server.outbox.get(0).contains("Manca un mercato"));
        // After a successful send the form hides itself and its subject field is cleared.
        assertEquals("", text(view, R.id.info_contact_subject));

        // With the server stopped, the next send cannot connect and reports contact_send_failed.
        server.stop();
        click(view, R.id.info_button);
        type(view, R.id.info_contact_subject, "Ancora");
        type(view, R.id.info_contact_text, "Ciao");
        click(view, R.id.info_contact_send);
        waitFor(() -> activity.getString(R.string.contact_send_failed).equals(lastToast()));
    }

    @Test
    public void contactFormIsPrefilledForTheLoggedUser() throws Exception {
        MainActivity activity = loggedIn();
        View view = contactForm(activity);
        // For a logged-in user the name and mail fields start filled from the stored profile.
        assertEquals("mario", text(view, R.id.info_contact_name));
        assertEquals("mario@example.com", text(view, R.id.info_contact_mail));
        type(view, R.id.info_contact_subject, "Prova");
        type(view, R.id.info_contact_text, "Ciao");
        synchronized (server) { // the reply comes once the user has left the screen
            click(view, R.id.info_contact_send);
            openDrawerEntry(activity, R.string.title_section_settings);
        }
        // The mail is checked only after the background task has ended, proving the message is
        // still sent after the user has moved on to settings.
        finishTasks();
        assertTrue(server.outbox.get(server.outbox.size() - 1).contains("\"text\":\"Ciao\""));
    }

    @Test
    public void settingsChangeTheAddressOfTheNextCall() throws Exception {
        MainActivity activity = launch();
        openDrawerEntry(activity, R.string.title_section_settings);
        View settings = screen(activity).getView();
        // The settings field shows the address AppTestCase stored before the test.
        assertEquals("http://127.0.0.1:" + server.getPort(), text(settings, R.id.settings_ws_url));
        MarketService other = new MarketService(0);
        other.start();
        try {
            type(settings, R.id.settings_ws_url, "http://127.0.0.1:" + other.getPort());
            click(settings, R.id.settings_save);
            assertEquals(activity.getString(R.string.settings_saved), lastToast());

            final View view = contactForm(activity);
            type(view, R.id.info_contact_name, "Anna");
            type(view, R.id.info_contact_mail, "anna@example.com");
            type(view, R.id.info_contact_subject, "Prova");
            type(view, R.id.info_contact_text, "Ciao");
            click(view, R.id.info_contact_send);
            waitFor(() -> !other.outbox.isEmpty());
            // The mail reached the newly saved address, and the first server received nothing.
            assertTrue(server.outbox.isEmpty());
        } finally {
            other.stop();
        }
    }
}
