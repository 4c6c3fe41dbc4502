/*
 * Robolectric tests for the profile-editing screen, run against in-memory Firebase auth, Firestore
 * and storage singletons. Before each test a fresh user id is signed in. `put` then seeds that
 * user's documents, `open` starts the activity and drains the main looper, and the tests drive it
 * through clicks and picker results. `texts` and `fields` read back what reached the views and the
 * stored documents. Because the Firestore singleton keeps its documents for the whole JVM, every
 * read and write is keyed by the per-test id.
 */
package com.example.medcuida.pro;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.AutoCompleteTextView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.SetOptions;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class EditarPerfilActivityTest {

    /**
     * One instance shared by every test and by the activity, so documents written here are the
     * ones the screen loads and saves.
     */
    private final FirebaseFirestore db = FirebaseFirestore.getInstance();
    private String uid;
    private Activity activity;

    @Before
    public void signIn() {
        // nanoTime gives each test its own document id, so documents left by earlier tests in the
        // shared store are never seen.
        uid = "medico-" + System.nanoTime();
        FirebaseAuth.getInstance().signIn(uid);
    }

    private void open() {
        activity = Robolectric.buildActivity(EditarPerfilActivity.class).setup().get();
        // Draining the looper runs the posted load callbacks, so loaded values are already in the
        // views when assertions run.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Arguments alternate field name and value; an odd count throws on the missing value. Because
     * the write merges, calling put twice on one collection adds fields instead of replacing the
     * document.
     */
    private void put(String collection, String... fieldsAndValues) {
        Map<String, Object> fields = new HashMap<>();
        for (int i = 0; i < fieldsAndValues.length; i += 2) fields.put(fieldsAndValues[i], fieldsAndValues[i + 1]);
        db.collection(collection).document(uid).set(fields, SetOptions.merge());
    }

    /**
     * The names array is overwritten in place with each field's value. A missing field or document
     * yields null, which String.join writes as "null", so "null" for "tipo" means no save ever
     * reached that collection.
     */
    private String fields(String collection, String... names) {
        DocumentSnapshot doc = db.collection(collection).document(uid).get().getResult();
        for (int i = 0; i < names.length; i++) names[i] = doc.getString(names[i]);
        return String.join("|", names);
    }

    private TextView view(int id) { return activity.findViewById(id); }

    /**
     * Every field's text is followed by a bar, so empty fields show as adjacent bars and the
     * result always ends with one.
     */
    private String texts() {
        int[] ids = {R.id.edit_name, R.id.edit_specialty, R.id.edit_email, R.id.edit_gender, R.id.edit_horario_inicio, R.id.edit_horario_fim};
        String texts = "";
        for (int id : ids) texts += view(id).getText() + "|";
        return texts;
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Returns the intent the click started, or null if it started none.
     */
    private Intent pick(int id) {
        click(id);
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void opensOnlyForASignedInUser() {
        FirebaseAuth.getInstance().signOut();
        open();
        // With nobody signed in, the screen finishes at once instead of showing the form.
        assertTrue(activity.isFinishing());

        FirebaseAuth.getInstance().signIn(uid);
        open();
        assertFalse(activity.isFinishing());
        assertTrue(view(R.id.edit_name).isShown());
    }

    @Test
    public void loadsMedicosWhenUtilizadoresHasNone() {
        put("medicos", "nome", "Ana", "especialidade", "Cardiologia", "email", "ana@x.pt", "sexo", "Feminino", "horario", "09:00 - 17:00");
        open();
        // The stored horario "09:00 - 17:00" is split into the start and end fields.
        assertEquals("Ana|Cardiologia|ana@x.pt|Feminino|09:00|17:00|", texts());
    }

    @Test
    public void readsUtilizadoresFirstAndALoneHorarioFillsTheStartOnly() {
        put("utilizadores", "nome_completo", "Rui", "horario", "08:30");
        put("medicos", "nome", "Ana", "especialidade", "Cardiologia");
        open();
        // Once utilizadores has a document, none of the medicos values appear. A horario without
        // the " - " separator lands whole in the start field.
        assertEquals("Rui||||08:30||", texts());
    }

    @Test
    public void genderDropdownOffersThreeChoices() {
        open();
        ListAdapter genders = ((AutoCompleteTextView) view(R.id.edit_gender)).getAdapter();
        String all = "";
        for (int i = 0; i < genders.getCount(); i++) all += genders.getItem(i) + " ";
        assertEquals("Masculino Feminino Outro ", all);
    }

    @Test
    public void timeFieldOpensA24HourPickerAndWritesZeroPaddedTime() {
        open();
        click(R.id.edit_horario_fim);
        TimePickerDialog dialog = (TimePickerDialog) ShadowDialog.getLatestDialog();
        assertTrue(shadowOf(dialog).getIs24HourView());
        // Hour 8 and minute 5 must come back as "08:05", with both parts zero-padded to two
        // digits.
        dialog.updateTime(8, 5);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("08:05", view(R.id.edit_horario_fim).getText().toString());
    }

    @Test
    public void pickedPhotoIsUploadedAndItsDownloadUrlSaved() throws Exception {
        put("utilizadores", "nome_completo", "Rui", "especialidade", "Pediatria");
        open();
        Intent picker = pick(R.id.img_perfil_edit);
        assertEquals(Intent.ACTION_GET_CONTENT + " image/*", picker.getAction() + " " + picker.getType());

        // An image that can't be read fails the upload and writes nothing.
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.parse("file:///nada.jpg")));
        click(R.id.btn_guardar_alteracoes);
        assertEquals("Erro ao carregar imagem.", ShadowToast.getTextOfLatestToast());
        assertTrue(view(R.id.btn_guardar_alteracoes).isEnabled());
        // "null" shows that nothing was saved after the failed upload.
        assertEquals("null", fields("utilizadores", "tipo"));

        // A readable image stays picked through a cancelled pick, and is uploaded.
        byte[] image = {1, 2, 3};
        Uri picked = Uri.parse("content://com.example.galeria/foto/7");
        // The upload reads through the content resolver, so this supplier is what gives the picked
        // uri its three bytes.
        shadowOf(activity.getContentResolver()).registerInputStreamSupplier(picked, () -> new ByteArrayInputStream(image));
        shadowOf(activity).receiveResult(pick(R.id.fab_edit_photo), Activity.RESULT_OK, new Intent().setData(picked));
        // A cancelled second pick must not clear the photo from the first.
        shadowOf(activity).receiveResult(pick(R.id.fab_edit_photo), Activity.RESULT_CANCELED, null);
        click(R.id.btn_guardar_alteracoes);
        String url = fields("medicos", "foto_url");
        assertEquals(url, fields("utilizadores", "foto_url"));
        // The download URL is a file: uri of the stored copy, so its path can be read straight
        // from disk to compare bytes.
        assertTrue(url.endsWith("profile_pics/" + uid + ".jpg"));
        assertArrayEquals(image, Files.readAllBytes(Paths.get(Uri.parse(url).getPath())));
    }

    @Test
    public void saveMergesIntoBothCollectionsAndCloses() {
        // No photo is picked in this test, so the seeded foto_url must come through the save
        // unchanged in both collections.
        put("utilizadores", "nome_completo", "Rui", "especialidade", "Pediatria", "email", "rui@x.pt", "foto_url", "file:///f.jpg");
        open();
        view(R.id.edit_gender).setText("Outro");
        view(R.id.edit_horario_inicio).setText("09:00");
        view(R.id.edit_horario_fim).setText("17:00");
        click(R.id.btn_guardar_alteracoes);

        for (String collection : new String[] {"utilizadores", "medicos"}) {
            // Both collections get the same fields, with the horario parts joined by " - " and
            // tipo set to "medico".
            assertEquals("Rui|Pediatria|Outro|09:00 - 17:00|medico|file:///f.jpg",
                    fields(collection, "nome_completo", "especialidade", "sexo", "horario", "tipo", "foto_url"));
        }
        // The email is checked only in utilizadores.
        assertEquals("rui@x.pt", fields("utilizadores", "email"));
        assertEquals("Dados atualizados!", ShadowToast.getTextOfLatestToast());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void emptyNameOrSpecialtySetsItsErrorAndWritesNothing() {
        open();
        click(R.id.btn_guardar_alteracoes);
        // The name is validated first; the specialty error is checked only after a name is filled
        // in.
        assertNotNull(view(R.id.edit_name).getError());

        view(R.id.edit_name).setText("Rui");
        click(R.id.btn_guardar_alteracoes);
        assertNotNull(view(R.id.edit_specialty).getError());
        assertEquals("null", fields("utilizadores", "tipo"));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void backButtonClosesTheScreen() {
        open();
        click(R.id.btn_voltar);
        assertTrue(activity.isFinishing());
    }
}
