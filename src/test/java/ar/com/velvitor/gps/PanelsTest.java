/*
 * Checks the panels and buttons around main's form: the language panel, the map panel, and the
 * web, console and hide buttons. As the assertions show, opening a panel hides btnGuardar and
 * closing it brings the button back. The map and web URLs carry the language in set_lang, which is
 * empty in these tests.
 */
package ar.com.velvitor.gps;

import static ar.com.velvitor.gps.AppHost.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PanelsTest {
	@Test
	public void languageChoiceIsSavedAndThePanelCloses() throws Exception {
		main m = start(true);
		click(m._btnidioma.getObject());
		assertTrue(m._pnlidioma.getVisible());
		assertFalse(m._btnguardar.getVisible());
		File config = new File(app().getFilesDir(), "config.json");
		// Deleting the file first means the content read after the click can only have been
		// written by the rben click, not left over from start.
		assertTrue(config.delete());
		click(m._rben.getObject());
		// Choosing rben stores an empty idioma, the same empty value that set_lang shows in the
		// other tests.
		assertEquals("{\"idioma\":\"\"}", new String(java.nio.file.Files.readAllBytes(config.toPath()), StandardCharsets.UTF_8));
		assertFalse(m._pnlidioma.getVisible());
		assertTrue(m._btnguardar.getVisible());
		// After the change, the button and the console's first line are translated again. text
		// asks traductor with the language as it now stands.
		assertEquals(text("login_title"), m._btnguardar.getText());
		assertTrue(console().get(0).endsWith(text("console_waiting")));
	}

	@Test
	public void closingTheLanguagePanelBringsTheButtonBack() throws Exception {
		main m = start(true);
		click(m._btnidioma.getObject());
		click(m._btncerrari.getObject());
		assertFalse(m._pnlidioma.getVisible());
		assertTrue(m._btnguardar.getVisible());
	}

	@Test
	public void mapShowsTheTerminalsPage() throws Exception {
		saveSession(false);
		main m = start(true);
		click(m._btnmapa.getObject());
		assertTrue(m._pnlmapat.getVisible());
		assertFalse(m._btnguardar.getVisible());
		String url = shadowOf(m._webmapat.getObject()).getLastLoadedUrl();
		assertTrue(url.startsWith("https://tracker.example/gps/mapa/mapsfree_movil.php?set_lang=&ter_key_cifrado="));
		HttpURLConnection c = (HttpURLConnection) URI.create(url.replace("https://tracker.example", System.getProperty("tracker.url"))).toURL().openConnection();
		assertEquals(200, c.getResponseCode());
		assertTrue(new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8).contains("<h1>Terminal TERM-0007</h1>"));
		// btnOcultarG has no field here, so it is found by id. It hides the app from inside the
		// map panel.
		click(m.findViewById(R.id.btnOcultarG));
		assertTrue(shadowOf(m).isTaskMovedToBack());
		click(m._btnmapat.getObject());
		// Closing the map leaves about:blank as the last loaded URL, so the web view is emptied
		// and not just hidden.
		assertEquals("about:blank", shadowOf(m._webmapat.getObject()).getLastLoadedUrl());
		assertFalse(m._pnlmapat.getVisible());
		assertTrue(m._btnguardar.getVisible());
	}

	@Test
	public void webButtonOpensTheLoginPage() throws Exception {
		main m = start(true);
		click(m._btnweb.getObject());
		Intent i = shadowOf(app()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, i.getAction());
		assertEquals("https://www.tracker.example/gps/auth/login.php?set_lang=", i.getDataString());
	}

	@Test
	public void consoleButtonTogglesTheList() throws Exception {
		main m = start(true);
		click(m._btnconsola.getObject());
		assertFalse(m._listview1.getVisible());
		click(m._btnconsola.getObject());
		assertTrue(m._listview1.getVisible());
	}

	@Test
	public void hideButtonsMoveTheTaskToTheBack() throws Exception {
		main m = start(true);
		click(m._btnocultar.getObject());
		assertTrue(shadowOf(m).isTaskMovedToBack());
		// Hiding must not take the error path, whose console line would contain hide_app_error.
		assertFalse(console().stream().anyMatch(l -> l.contains(text("hide_app_error"))));
	}
}
