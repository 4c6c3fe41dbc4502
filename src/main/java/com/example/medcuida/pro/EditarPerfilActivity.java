/*
 * Lets a signed-in doctor edit their profile and save it to Firestore. onCreate binds the views
 * and listeners, then carregarDados reads the "utilizadores" document, falls back to "medicos",
 * and preencherCampos fills the form. Saving checks that name and specialty are present and
 * disables the save button. If an image was picked, it is uploaded to Storage for a download URL
 * first. The same map is then merged into "utilizadores" and, once that succeeds, into "medicos".
 * selectedImageUri and currentPhotoUrl carry state from the picker and the loader into the save
 * path.
 */
package com.example.medcuida.pro;

import android.app.TimePickerDialog;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.ImageButton;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.imageview.ShapeableImageView;
import com.google.android.material.textfield.TextInputEditText;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.SetOptions;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class EditarPerfilActivity extends AppCompatActivity {

    private ShapeableImageView imgPerfil;
    private FloatingActionButton fabEditPhoto;
    private TextInputEditText nameEditText;
    private TextInputEditText specialtyEditText;
    private AutoCompleteTextView genderAutoComplete;
    private TextInputEditText horarioInicioEditText;
    private TextInputEditText horarioFimEditText;
    private TextInputEditText emailEditText;
    private MaterialButton btnGuardar;
    private ImageButton btnVoltar;

    private FirebaseAuth mAuth;
    private FirebaseFirestore db;
    private FirebaseStorage storage;
    private String currentUserId;
    /**
     * Set only by the image picker; when non-null, saving takes the upload branch instead of
     * reusing currentPhotoUrl.
     */
    private Uri selectedImageUri;
    /**
     * Holds the last foto_url read from Firestore, possibly null. A null value makes saveData
     * leave foto_url out of the map, so the stored value is kept by the merge.
     */
    private String currentPhotoUrl;

    /**
     * Registered at field initialization because activity result launchers must be registered
     * before the activity is started. A null uri means the user cancelled, so any earlier
     * selection stays.
     */
    private final ActivityResultLauncher<String> pickMedia =
            registerForActivityResult(new ActivityResultContracts.GetContent(), uri -> {
                if (uri != null) {
                    selectedImageUri = uri;
                    imgPerfil.setImageURI(uri);
                }
            });

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            setContentView(R.layout.activity_editar_perfil);

            mAuth = FirebaseAuth.getInstance();
            db = FirebaseFirestore.getInstance();
            storage = FirebaseStorage.getInstance();

            // Every document read and written is keyed by this uid, so the screen cannot work
            // without a signed-in user.
            if (mAuth.getCurrentUser() == null) { finish(); return; }
            currentUserId = mAuth.getCurrentUser().getUid();

            // Inicialização segura dos componentes
            imgPerfil = findViewById(R.id.img_perfil_edit);
            fabEditPhoto = findViewById(R.id.fab_edit_photo);
            nameEditText = findViewById(R.id.edit_name);
            specialtyEditText = findViewById(R.id.edit_specialty);
            genderAutoComplete = findViewById(R.id.edit_gender);
            horarioInicioEditText = findViewById(R.id.edit_horario_inicio);
            horarioFimEditText = findViewById(R.id.edit_horario_fim);
            emailEditText = findViewById(R.id.edit_email);
            btnGuardar = findViewById(R.id.btn_guardar_alteracoes);
            btnVoltar = findViewById(R.id.btn_voltar);

            // Verificação de segurança para evitar crash
            if (btnGuardar == null || nameEditText == null) {
                Toast.makeText(this, "Erro: Interface não carregada.", Toast.LENGTH_LONG).show();
                finish();
                return;
            }

            if (fabEditPhoto != null) fabEditPhoto.setOnClickListener(v -> pickImage());
            if (imgPerfil != null) imgPerfil.setOnClickListener(v -> pickImage());

            if (horarioInicioEditText != null) horarioInicioEditText.setOnClickListener(v -> showTimePicker(horarioInicioEditText));
            if (horarioFimEditText != null) horarioFimEditText.setOnClickListener(v -> showTimePicker(horarioFimEditText));

            if (btnVoltar != null) btnVoltar.setOnClickListener(v -> finish());

            // Catches runtime exceptions from reading the fields so they show a toast instead of
            // crashing the activity.
            btnGuardar.setOnClickListener(v -> {
                try {
                    guardarAlteracoes();
                } catch (Exception e) {
                    Toast.makeText(this, "Erro ao guardar: " + e.getMessage(), Toast.LENGTH_SHORT).show();
                }
            });

            setupGenderDropdown();
            // The load is asynchronous, so the fields fill in whenever Firestore answers, after
            // onCreate has returned.
            carregarDados();

        } catch (Exception e) {
            Toast.makeText(this, "Erro ao abrir edição: " + e.getMessage(), Toast.LENGTH_LONG).show();
            finish();
        }
    }

    private void setupGenderDropdown() {
        String[] genders = new String[]{"Masculino", "Feminino", "Outro"};
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_dropdown_item_1line, genders);
        if (genderAutoComplete != null) genderAutoComplete.setAdapter(adapter);
    }

    private void pickImage() { pickMedia.launch("image/*"); }

    private void carregarDados() {
        db.collection("utilizadores").document(currentUserId).get()
                .addOnSuccessListener(doc -> {
                    if (doc.exists()) {
                        preencherCampos(doc);
                        loadProfileImage(doc.getString("foto_url"));
                    } else {
                        // Only a missing "utilizadores" document reaches this fallback. A failed
                        // first read shows the toast instead, and this second read has no failure
                        // listener.
                        db.collection("medicos").document(currentUserId).get()
                                .addOnSuccessListener(docMed -> {
                                    if (docMed.exists()) {
                                        preencherCampos(docMed);
                                        loadProfileImage(docMed.getString("foto_url"));
                                    }
                                });
                    }
                }).addOnFailureListener(e -> Toast.makeText(this, "Erro ao carregar dados.", Toast.LENGTH_SHORT).show());
    }

    private void loadProfileImage(String url) {
        // Stored even when null or empty, so a save without a new picture passes the same value
        // back to saveData.
        this.currentPhotoUrl = url;
        // The isFinishing check skips the Glide load when the activity is already closing.
        if (currentPhotoUrl != null && !currentPhotoUrl.isEmpty() && imgPerfil != null && !isFinishing()) {
            Glide.with(this).load(currentPhotoUrl).placeholder(R.drawable.ic_user).circleCrop().into(imgPerfil);
        }
    }

    private void preencherCampos(DocumentSnapshot doc) {
        if (doc == null || !doc.exists()) return;

        try {
            // Prefers nome_completo, which saveData writes, and falls back to nome for documents
            // that only have that field.
            String nome = doc.getString("nome_completo");
            if (TextUtils.isEmpty(nome)) nome = doc.getString("nome");
            if (nameEditText != null) nameEditText.setText(nome);

            if (specialtyEditText != null) specialtyEditText.setText(doc.getString("especialidade"));
            if (emailEditText != null) emailEditText.setText(doc.getString("email"));

            // Schedules are stored as "start - end". For example, "09:00 - 17:00" splits into
            // "09:00" and "17:00". A string without the separator goes whole into the start field,
            // and a split into more than two parts sets neither field.
            String horario = doc.getString("horario");
            if (horario != null && horario.contains(" - ")) {
                String[] parts = horario.split(" - ");
                if (parts.length == 2) {
                    if (horarioInicioEditText != null) horarioInicioEditText.setText(parts[0]);
                    if (horarioFimEditText != null) horarioFimEditText.setText(parts[1]);
                }
            } else if (horario != null) {
                if (horarioInicioEditText != null) horarioInicioEditText.setText(horario);
            }

            String gender = doc.getString("sexo");
            if (gender != null && genderAutoComplete != null) {
                // Passing false turns off filtering, so filling the field does not pop open the
                // dropdown list.
                genderAutoComplete.setText(gender, false);
            }
        } catch (Exception e) {
            Log.e("EditarPerfil", "Erro ao preencher campos: " + e.getMessage());
        }
    }

    private void guardarAlteracoes() {
        String name = (nameEditText.getText() != null) ? nameEditText.getText().toString().trim() : "";
        String specialty = (specialtyEditText.getText() != null) ? specialtyEditText.getText().toString().trim() : "";
        String gender = (genderAutoComplete.getText() != null) ? genderAutoComplete.getText().toString().trim() : "";
        String hInicio = (horarioInicioEditText.getText() != null) ? horarioInicioEditText.getText().toString().trim() : "";
        String hFim = (horarioFimEditText.getText() != null) ? horarioFimEditText.getText().toString().trim() : "";
        // Both times give "09:00 - 17:00". Only a start time gives "09:00". Only an end time gives
        // an empty string, because the end is dropped.
        String horario = (!hInicio.isEmpty() && !hFim.isEmpty()) ? hInicio + " - " + hFim : hInicio;

        // Validação de obrigatoriedade
        if (TextUtils.isEmpty(name)) {
            nameEditText.setError("O nome é obrigatório");
            return;
        }
        if (TextUtils.isEmpty(specialty)) {
            specialtyEditText.setError("A especialidade é obrigatória");
            return;
        }

        // Blocks repeated taps while the upload or write is in flight. Only the failure listeners
        // re-enable it, because success finishes the activity.
        btnGuardar.setEnabled(false);

        if (selectedImageUri != null) {
            uploadImageAndSaveData(name, specialty, gender, horario);
        } else {
            saveData(name, specialty, gender, horario, currentPhotoUrl);
        }
    }

    private void uploadImageAndSaveData(String name, String specialty, String gender, String horario) {
        // The path depends only on the uid, so each new upload replaces the user's previous
        // picture in Storage.
        String fileName = "profile_pics/" + currentUserId + ".jpg";
        StorageReference ref = storage.getReference().child(fileName);
        // onSuccessTask asks for the download URL only after the upload succeeds. The single
        // failure listener therefore covers both a failed upload and a failed URL fetch.
        ref.putFile(selectedImageUri).onSuccessTask(taskSnapshot ->
                ref.getDownloadUrl()).addOnSuccessListener(uri ->
                        saveData(name, specialty, gender, horario, uri.toString())
        ).addOnFailureListener(e -> {
            Toast.makeText(this, "Erro ao carregar imagem.", Toast.LENGTH_SHORT).show();
            btnGuardar.setEnabled(true);
        });
    }

    private void saveData(String name, String specialty, String gender, String horario, String photoUrl) {
        // The email field is shown but not written here. With a merge, email and any other stored
        // fields stay unchanged.
        Map<String, Object> updates = new HashMap<>();
        updates.put("nome_completo", name);
        updates.put("especialidade", specialty);
        updates.put("sexo", gender);
        updates.put("horario", horario);
        // Every save marks the document as a doctor profile, whatever tipo held before.
        updates.put("tipo", "medico");
        if (photoUrl != null) updates.put("foto_url", photoUrl);

        db.collection("utilizadores").document(currentUserId).set(updates, SetOptions.merge())
                .addOnSuccessListener(aVoid -> {
                    // The mirror write to "medicos" is not awaited: the toast, result and finish
                    // follow at once, whether or not it succeeds.
                    db.collection("medicos").document(currentUserId).set(updates, SetOptions.merge());

                    Toast.makeText(this, "Dados atualizados!", Toast.LENGTH_SHORT).show();

                    // Sinaliza à atividade anterior que houve alterações
                    setResult(RESULT_OK);
                    finish();
                })
                .addOnFailureListener(e -> {
                    // The message comes from the primary "utilizadores" write; in that case
                    // nothing is written to "medicos".
                    Toast.makeText(this, "Erro ao guardar: " + e.getMessage(), Toast.LENGTH_SHORT).show();
                    btnGuardar.setEnabled(true);
                });
    }

    private void showTimePicker(final TextInputEditText editText) {
        Calendar calendar = Calendar.getInstance();
        // Opens a 24-hour picker preset to the current time. Padding with %02d turns 9 and 5 into
        // "09:05", matching the "start - end" form that preencherCampos splits.
        TimePickerDialog timePickerDialog = new TimePickerDialog(this, (view, hourOfDay, minuteOfHour) -> {
            String time = String.format(Locale.getDefault(), "%02d:%02d", hourOfDay, minuteOfHour);
            editText.setText(time);
        }, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), true);
        timePickerDialog.show();
    }
}
