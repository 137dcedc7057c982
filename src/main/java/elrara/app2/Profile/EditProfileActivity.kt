/*
 * Lets the signed-in user view and change their profile, backed by the Firestore document in
 * "users" whose id is the auth uid. A listener on that document fills the name and username fields
 * and the picture, and it starts a second listener on "levels" that paints a gradient into
 * gradientpb. Tapping the picture goes through picking, an optional read-permission request and a
 * square crop. The cropped image is then scaled, compressed to JPEG and uploaded to Storage under
 * profile_pictures, and its object name is written back to the document. The toolbar action saves
 * the name, then the username, and onDestroy removes both listener registrations.
 */
package elrara.app2.Profile

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.app.ProgressDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Shader
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.MediaStore
import android.support.v4.content.ContextCompat
import android.support.v7.app.AppCompatActivity
import android.view.Menu
import android.view.MenuItem
import android.view.Window
import android.view.WindowManager
import android.widget.Toast

import com.bumptech.glide.Glide
import com.firebase.ui.storage.images.FirebaseImageLoader
import com.google.android.gms.tasks.OnFailureListener
import com.google.android.gms.tasks.OnSuccessListener
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.EventListener
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.ListenerRegistration
import com.google.firebase.firestore.MetadataChanges
import com.google.firebase.firestore.Query
import com.google.firebase.storage.FirebaseStorage
import com.google.firebase.storage.OnProgressListener
import com.google.firebase.storage.StorageReference
import com.google.firebase.storage.UploadTask
import com.theartofdev.edmodo.cropper.CropImage
import com.theartofdev.edmodo.cropper.CropImageView

import kotlinx.android.synthetic.main.activity_edit_profile.*

import java.io.ByteArrayOutputStream

import elrara.app2.R

class EditProfileActivity : AppCompatActivity() {
    /**
     * Both are set at the start of onCreate; as lateinit, reading either before then throws
     * UninitializedPropertyAccessException.
     */
    lateinit var mAuth: FirebaseAuth
    lateinit var db : FirebaseFirestore

    /**
     * Root reference of the default bucket, used as the parent of each upload path in
     * onActivityResult.
     */
    var storageReference : StorageReference? = null
    var storage: FirebaseStorage? = null

    /**
     * These three hold the latest cropped image at each stage: the encoded bytes, the stream they
     * came from and the scaled bitmap. Each crop result overwrites them.
     */
    var byteArray : ByteArray? = null
    var byteArrayOutputStream : ByteArrayOutputStream? = null
    private var FixBitmap : Bitmap? = null
    /**
     * Holds the picked image while the read permission is requested, so onRequestPermissionsResult
     * can resume the crop with it.
     */
    var mCropImageUri : Uri? = null
    /**
     * Kept so they can be removed: levelsRegistration is replaced on every user snapshot, and both
     * are removed in onDestroy.
     */
    var userRegistration : ListenerRegistration? = null
    var levelsRegistration : ListenerRegistration? = null

    override
    fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_edit_profile)

        // The up button shows a close icon, and pressing it reaches onOptionsItemSelected as
        // android.R.id.home.
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)
        supportActionBar?.setHomeAsUpIndicator(R.drawable.ic_close_white_24dp)

        mAuth = FirebaseAuth.getInstance()
        db = FirebaseFirestore.getInstance()

        storage = FirebaseStorage.getInstance()
        storageReference = storage?.getReference()

        val window: Window = getWindow()
        // The translucent flag is cleared and system bar background drawing enabled so the status
        // bar colour set next is actually drawn.
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        window.setStatusBarColor(ContextCompat.getColor(getApplicationContext(), R.color.colorPrimary))

        val userRef = db.collection("users")
        // mAuth.uid is nullable, and the string template turns null into the text "null", which
        // would then be used as the document id.
        val userRefDocument = userRef.document("${mAuth.uid}")
        // MetadataChanges.INCLUDE makes this fire on metadata-only changes as well. Each time it
        // fires, the text fields and the picture are reloaded from the stored document. A missing
        // document or "stars" field, or an error, leaves the screen as it is.
        userRegistration = userRefDocument.addSnapshotListener(MetadataChanges.INCLUDE, EventListener { docSnapshot, error ->

            val stars = docSnapshot?.get("stars") as Long? ?: return@EventListener

            // Highest level the user's stars have reached
            val levelRef = db.collection("levels").whereLessThanOrEqualTo("stars", stars).orderBy("stars", Query.Direction.DESCENDING)
            // The query is sorted by descending stars and filtered to thresholds at or below the
            // user's stars, so the first is the level with the largest threshold still reached.
            // The previous star count's listener is removed first; an empty result or an error
            // leaves the gradient as it is.
            levelsRegistration?.remove()
            // Each call returns a new registration, so it is stored to allow the next user
            // snapshot or onDestroy to remove it.
            levelsRegistration = levelRef.addSnapshotListener(EventListener { querySnapshot, e ->
                val doc = querySnapshot?.firstOrNull()
                // The branches are checked from the top: for example, id 20 fails >= 30 and passes
                // >= 15, so it gets the second gradient. Ids of 30 or more take the first, 0 to 14
                // the third, and negative ids the last.
                val id = doc?.get("id") as Long? ?: return@EventListener
                val linearGradient : LinearGradient = if (id >= 30) {
                    // Every gradient runs vertically from y 0 to 400 with CLAMP, so on the
                    // 528-pixel-high bitmap the lowest 128 rows repeat the end colour.
                    LinearGradient(0f, 0f, 0f, 400F,
                        Color.parseColor("#f6416c"),
                        Color.parseColor("#fff5b7"),
                        Shader.TileMode.CLAMP)
                } else if (id >= 15) {
                    LinearGradient(0f, 0f, 0f, 400F,
                        Color.parseColor("#3f328d"),
                        Color.parseColor("#7863fe"),
                        Shader.TileMode.CLAMP)
                } else if (id >= 0) {
                    LinearGradient(0f, 0f, 0f, 400F, Color.parseColor("#5efce8"),
                        Color.parseColor("#736efe"),
                        Shader.TileMode.CLAMP)
                } else {
                    LinearGradient(0f, 0f, 0f, 400F,
                        Color.parseColor("#8c1bab"),
                        Color.parseColor("#f660a1"),
                        Shader.TileMode.CLAMP)
                }

                val paint = Paint()
                paint.isDither = true
                paint.setShader(linearGradient)
                // A new 528 by 528 ARGB_8888 bitmap is made on every levels snapshot and filled in
                // full by the dithered gradient.
                val bitmap = Bitmap.createBitmap(528, 528, Bitmap.Config.ARGB_8888)
                val canvas = Canvas(bitmap)
                canvas.drawRect(RectF(0F, 0F, 528F, 528F), paint)
                gradientpb.setImageBitmap(bitmap)
            })

            // The value is read with get(...).toString(), so a missing field shows up as the text
            // "null" in the input.
            input_username_login.setText(docSnapshot?.get("username").toString())
            input_name_login.setText(docSnapshot?.get("name").toString())
            // Only the object name is stored, not a full path. It matches ref.name written after
            // an upload, and "profile_pictures/" is put in front of it here.
            val profilepictureRefName = docSnapshot?.get("profile_picture").toString()

            // Any IllegalArgumentException thrown while building the reference or the Glide
            // request is only printed, so the picture keeps its current image.
            try {
                var profilepicRef : StorageReference = FirebaseStorage.getInstance().reference.child("profile_pictures/" + profilepictureRefName)
                // FirebaseImageLoader lets Glide load the StorageReference directly. The
                // placeholder shows until the download ends, and dontAnimate turns off the fade.
                Glide.with(this@EditProfileActivity /* context */)
                    .using(FirebaseImageLoader())
                    .load(profilepicRef)
                    .placeholder(getResources().getDrawable(R.mipmap.unknown_user_whitebg))
                    .dontAnimate()
                    .into(profile_image)
            } catch (ex : IllegalArgumentException) {
                ex.printStackTrace()
            }
        })

        // The chooser's result comes back to onActivityResult with
        // PICK_IMAGE_CHOOSER_REQUEST_CODE.
        profile_image.setOnClickListener{
            CropImage.startPickImageActivity(this)
        }
    }

    /**
     * Removing both registrations stops snapshot callbacks, which set views, from running once the
     * activity is destroyed.
     */
    override fun onDestroy() {
        userRegistration?.remove()
        levelsRegistration?.remove()
        super.onDestroy()
    }

    /**
     * The inflated menu supplies R.id.action_settings, which onOptionsItemSelected treats as the
     * save action.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        val inflater = menuInflater
        inflater.inflate(R.menu.menu_editprofile, menu)
        return true
    }

    //When the user returns back from choosing his picture
    @SuppressLint("NewApi")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        try {
            // First step: the image was picked. If reading it needs permission, the flow pauses
            // and resumes in onRequestPermissionsResult; otherwise the crop starts at once.
            if (requestCode == CropImage.PICK_IMAGE_CHOOSER_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
                val imageUri = CropImage.getPickImageResultUri(this, data);
                if (CropImage.isReadExternalStoragePermissionsRequired(this, imageUri)) {
                    mCropImageUri = imageUri;
                    requestPermissions(arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE), CropImage.PICK_IMAGE_PERMISSIONS_REQUEST_CODE);
                } else {
                    // no permissions required or already granted, can start crop image activity
                    startCropImageActivity(imageUri);
                }
            }
            // Second step: the crop finished. A successful crop starts the decode, scale and
            // upload chain.
            if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
                val result = CropImage.getActivityResult(data);
                if (resultCode == Activity.RESULT_OK)
                {
                    //Success
                    val resultUri = result.uri;

                    //This long process goes on when the user confirms the picture he wants to use for the profile picture
                    var pDialog = ProgressDialog(this@EditProfileActivity, R.style.AppCompatAlertDialogStyle)
                    try {
                        // The user can't dismiss the dialog. It is hidden when reading the picture
                        // or the upload fails, or in the database update callbacks.
                        pDialog.setCancelable(false)
                        pDialog.setMessage(getResources().getString(R.string.uploadingimage))
                        pDialog.show()

                        // The whole cropped image is decoded; if it is null, the !! on the next
                        // lines throws and the outer catch reports failure.
                        FixBitmap = MediaStore.Images.Media.getBitmap(this.getContentResolver(), resultUri)
                        var userImageHeight : Int? = FixBitmap?.getHeight()
                        var userImageWidth : Int? = FixBitmap?.getWidth()
                        var targetWidth : Int = 800
                        // Width is fixed at 800 and height keeps the ratio: a 600 by 900 crop
                        // becomes 900*800/600 = 1200 high. A 1:1 crop such as 1080 by 1080 becomes
                        // 800 by 800.
                        var targetHeight : Int = ((userImageHeight!!*targetWidth).toDouble() / userImageWidth!!).toInt()
                        // With filter set to false, scaling skips bilinear filtering.
                        FixBitmap = Bitmap.createScaledBitmap(FixBitmap, targetWidth, targetHeight, false)
                        profile_image.setImageBitmap(FixBitmap)

                        byteArrayOutputStream = ByteArrayOutputStream()
                        // 62 is the JPEG quality on compress's 0 to 100 scale.
                        FixBitmap?.compress(Bitmap.CompressFormat.JPEG, 62, byteArrayOutputStream)
                        byteArray = byteArrayOutputStream?.toByteArray()
                        // The name joins the uid and the current milliseconds, so each upload is a
                        // new object; earlier pictures are not deleted here.
                        var ref : StorageReference? = storageReference?.child("profile_pictures/" + FirebaseAuth.getInstance().uid + System.currentTimeMillis() + ".jpg")
                        var uploadTask : UploadTask? = ref?.putBytes(byteArray as ByteArray)
                        uploadTask?.addOnFailureListener(object: OnFailureListener {
                            override
                            fun onFailure(e : Exception){
                                Toast.makeText(this@EditProfileActivity, getResources().getString(R.string.imageNotUploaded), Toast.LENGTH_LONG).show()
                                pDialog.hide()
                            }
                        })?.addOnProgressListener(object: OnProgressListener<UploadTask.TaskSnapshot> {
                            override
                            fun onProgress(taskSnapshot: UploadTask.TaskSnapshot){
                            }
                        })?.addOnSuccessListener(object: OnSuccessListener<UploadTask.TaskSnapshot> {
                            override
                            // Only after the bytes are stored is the document's profile_picture
                            // set to the new object name. That update fires the onCreate listener,
                            // which reloads the picture by this name.
                            fun onSuccess(p0: UploadTask.TaskSnapshot?){
                                val userdata = hashMapOf<String, Any>(
                                    "profile_picture" to "${ref?.name}"
                                )
                                var users = db.collection("users")
                                var mAuth = FirebaseAuth.getInstance()
                                users.document("${mAuth?.uid}")
                                    .update(userdata)
                                    .addOnSuccessListener(object:OnSuccessListener<Void> {
                                        override
                                        fun onSuccess(p0: Void?) {
                                            // The editor closes only once the document update
                                            // succeeds.
                                            finish()
                                            pDialog.hide()
                                        }
                                    })
                                    .addOnFailureListener(object: OnFailureListener {
                                        override
                                        fun onFailure(e: Exception){
                                            // The message includes the exception's text, and the
                                            // activity stays open.
                                            Toast.makeText(applicationContext, "Error adding picReference to db: " + e, Toast.LENGTH_LONG).show()
                                            pDialog.hide()
                                        }
                                    })
                            }
                        })
                    }catch (ex : Exception)
                    {
                        // Reached by any exception while decoding, scaling, compressing or
                        // starting the upload; failures after that point arrive in the listeners
                        // instead.
                        ex.printStackTrace()
                        Toast.makeText(this@EditProfileActivity, getResources().getString(R.string.imageNotUploaded), Toast.LENGTH_LONG).show()
                        pDialog.hide()
                    }
                }
                        else if (resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE)
                {
                    val error = result.error;
                }

            }
        } catch (ex : IllegalArgumentException) {
            // Both handlers only print, so a failure outside the inner try leaves the screen
            // unchanged with no message.
            ex.printStackTrace()
        } catch (ex : RuntimeException) {
            ex.printStackTrace()
        }
    }

    override
    fun onRequestPermissionsResult(requestCode: Int,
                                   permissions: Array<String>,
                                   grantResults: IntArray) {
        if (requestCode == CropImage.PICK_IMAGE_PERMISSIONS_REQUEST_CODE) {
            // The crop resumes only if a URI was saved and the first result is a grant; an empty
            // grantResults, such as an interrupted request, shows the error toast.
            if (mCropImageUri != null && grantResults.size > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startCropImageActivity(mCropImageUri as Uri)
            } else {
                Toast.makeText(this, "Error getting permissions", Toast.LENGTH_LONG).show()
            }
        }
    }

    /**
     * The crop is locked to 1:1. The frame is a rectangle on Android P and later and an oval
     * before that. The result returns to onActivityResult with CROP_IMAGE_ACTIVITY_REQUEST_CODE.
     */
    private fun startCropImageActivity(imageUri: Uri) {
        CropImage.activity(imageUri)
            .setCropMenuCropButtonTitle(getResources().getString(R.string.done))
            .setAspectRatio(1, 1)
            .setCropShape(if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) CropImageView.CropShape.RECTANGLE else CropImageView.CropShape.OVAL)
            .setFixAspectRatio(true)
            .start(this)
    }

    override
    fun onOptionsItemSelected(item: MenuItem?): Boolean {
        // Closing with the up button saves nothing.
        if (item?.itemId == android.R.id.home) {
            onBackPressed()
        } else if (item?.itemId == R.id.action_settings) {

            // Both field values are read when the action is tapped. The name is written first,
            // then the username in the name's success callback, and finish runs only after both
            // succeed. A failure has no listener, so the screen simply stays open.
            var users = db.collection("users")
            var userPosition = users.document("${mAuth?.uid}")
            val username = input_username_login.text.toString()
            var userPositionName = userPosition.update("name", input_name_login.text.toString())
            userPositionName.addOnSuccessListener(object: OnSuccessListener<Void?> {
                override fun onSuccess(p0: Void?) {
                    var users = db.collection("users")
                    var userPosition = users.document("${mAuth?.uid}")
                    var userPositionUsername = userPosition.update("username", username)
                    userPositionUsername.addOnSuccessListener(object: OnSuccessListener<Void?> {
                        override fun onSuccess(p0: Void?) {
                            finish()
                        }
                    })
                }
            })
        }
        // The super result is returned for handled ids as well.
        return super.onOptionsItemSelected(item)
    }

}
