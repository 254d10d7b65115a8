/*
 * Shows the login user's profile and lets them change the avatar, open the password screen, pick a
 * teacher or log out. A new avatar comes from the camera or the gallery, and each source is gated
 * by a runtime permission. The chosen image goes to the system crop action, which writes a square
 * result into a fixed cache file. That file is shown at once and uploaded with ReqUserAvatar,
 * after which the avatar is reloaded from the stored photo URL. Request codes chain these steps
 * through onRequestPermissionsResult and onActivityResult.
 */
package cn.eldatra.lianzitong.word.activities;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import cn.eldatra.lianzitong.ui.dialog.LoadingDialog;
import cn.eldatra.lianzitong.ui.dialog.PhotoDialog;
import cn.eldatra.lianzitong.request.ReqUserAvatar;
import cn.eldatra.lianzitong.request.ReqUserLogin;
import cn.eldatra.lianzitong.request.core.BaseRequest;
import cn.eldatra.lianzitong.request.core.BaseResponse;
import cn.eldatra.lianzitong.utils.Uri2Path;
import cn.eldatra.lianzitong.ui.App;
import cn.eldatra.lianzitong.ui.activities.PasswordActivity;
import cn.eldatra.lianzitong.ui.BaseActivity;
import cn.eldatra.lianzitong.word.R;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;

import java.io.File;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class UserActivity extends BaseActivity implements View.OnClickListener {

    private static final int REQUEST_PIC_CAMERA = 101;
    private static final int REQUEST_PIC_GALLERY = 102;
    private static final int REQUEST_PIC_CROP = 103;
    /**
     * The permission request codes reuse the values of the picture request codes. They arrive
     * through onRequestPermissionsResult, a separate callback from onActivityResult, so the two
     * sets never meet.
     */
    private static final int REQUEST_CAMERA_PERMISSION = 101;
    private static final int REQUEST_STORAGE_PERMISSION = 102;

    private ImageView avatar;
    private TextView name;
    private TextView phone;
    private TextView teacher;

    /**
     * temp_file1 receives the camera shot. temp_file2 receives every crop result and is the file
     * that gets uploaded. Both live in the external cache directory and are overwritten on each
     * use.
     */
    private File temp_file1;
    private File temp_file2;
    /**
     * URIs for the two temp files as handed to other apps: content URIs on newer systems, file
     * URIs before that.
     */
    private Uri temp_uri1;
    private Uri temp_uri2;
    /**
     * options1 loads the avatar URL with normal caching. options2 skips both memory and disk
     * cache, so the freshly cropped file, which always has the same path, is not shown from an
     * older cached copy.
     */
    private RequestOptions options1;
    private RequestOptions options2;

    /**
     * The open photo chooser, or null when none is open. A non-null value stops a second chooser
     * from opening.
     */
    private PhotoDialog dialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_word);
        EventBus.getDefault().register(this);
        options1 = new RequestOptions().circleCrop().placeholder(R.drawable.ic_avatar).error(R.drawable.ic_avatar);
        options2 = new RequestOptions().circleCrop().skipMemoryCache(true).diskCacheStrategy(DiskCacheStrategy.NONE).placeholder(R.drawable.ic_avatar).error(R.drawable.ic_avatar);
        avatar = findViewById(R.id.avatar);
        name = findViewById(R.id.name);
        phone = findViewById(R.id.phone);
        teacher = findViewById(R.id.teacher);

        TextView version = findViewById(R.id.version_name);
        version.setText(getString(R.string.user_version, App.getInstance().getVersionName()));

        temp_file1 = new File(getExternalCacheDir(), "photo_temp1.png");
        temp_file2 = new File(getExternalCacheDir(), "photo_temp2.png");
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
            temp_uri1 = FileProvider.getUriForFile(this, "cn.XiaoFuLianZi.provider", temp_file1);
            temp_uri2 = FileProvider.getUriForFile(this, "cn.XiaoFuLianZi.provider", temp_file2);
        } else {
            temp_uri1 = Uri.fromFile(temp_file1);
            temp_uri2 = Uri.fromFile(temp_file2);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloading in onResume lets changes made on other screens, such as a teacher set in
        // TeacherActivity, show on return.
        initUser();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case REQUEST_CAMERA_PERMISSION:
                // Only one permission is requested per code, so grantResults[0] is the only entry
                // checked; an interrupted request has none and counts as denied.
                if (grantResults.length == 0 || grantResults[0] == PackageManager.PERMISSION_DENIED) {
                    App.getInstance().showToast(R.string.user_permission1_message);
                } else {
                    // Once the permission is granted, this carries out the step that
                    // checkCameraPermission held back: start the camera and close the chooser.
                    startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                            .putExtra(MediaStore.EXTRA_OUTPUT, temp_uri1), REQUEST_PIC_CAMERA);
                    dialogCancel(dialog);
                    dialog = null;
                }
                break;
            case REQUEST_STORAGE_PERMISSION:
                if (grantResults.length == 0 || grantResults[0] == PackageManager.PERMISSION_DENIED) {
                    App.getInstance().showToast(R.string.user_permission2_message);
                } else {
                    startActivityForResult(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), REQUEST_PIC_GALLERY);
                    dialogCancel(dialog);
                    dialog = null;
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Cancelled or failed results do nothing, so the avatar stays as it was.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case REQUEST_PIC_CAMERA:
                    // The camera shot in temp_uri1 goes to the crop action at a 1:1 aspect, sized
                    // to the avatar view's current pixel size. The output is written to temp_uri2
                    // instead of being returned as data.
                    Intent intent1 = new Intent("com.android.camera.action.CROP");
                    intent1.putExtra("aspectX", 1);
                    intent1.putExtra("aspectY", 1);
                    intent1.putExtra("scale", true);
                    intent1.putExtra("crop", "true");
                    intent1.putExtra("return-data", false);
                    intent1.putExtra("outputX", avatar.getWidth());
                    intent1.putExtra("outputY", avatar.getHeight());
                    intent1.putExtra("noFaceDetection", true);
                    intent1.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
                    intent1.setDataAndType(temp_uri1, "image/*");
                    // On API 24 and later the crop app gets read access to the input through the
                    // intent flag. Every activity that can handle the crop intent is also granted
                    // read and write on temp_uri2, because the cropper writes its result there.
                    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
                        intent1.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        // 允许裁剪应用读写输出文件
                        List<ResolveInfo> resInfoList = getPackageManager().queryIntentActivities(intent1, PackageManager.MATCH_DEFAULT_ONLY);
                        for (ResolveInfo resolveInfo : resInfoList) {
                            String packageName = resolveInfo.activityInfo.packageName;
                            grantUriPermission(packageName, temp_uri2, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                        }
                    }
                    intent1.putExtra(MediaStore.EXTRA_OUTPUT, temp_uri2);
                    startActivityForResult(intent1, REQUEST_PIC_CROP);
                    break;
                case REQUEST_PIC_GALLERY:
                    // The picker reply must carry a URI that Uri2Path resolves to a non-empty file
                    // path. Otherwise a toast is shown and the flow stops.
                    if (data.getData() == null) {
                        App.getInstance().showToast(R.string.user_image_file_error);
                        return;
                    }
                    String path = Uri2Path.getPath(this, data.getData());
                    if (TextUtils.isEmpty(path)) {
                        App.getInstance().showToast(R.string.user_image_file_error);
                        return;
                    }
                    Intent intent2 = new Intent("com.android.camera.action.CROP");
                    intent2.putExtra("aspectX", 1);
                    intent2.putExtra("aspectY", 1);
                    intent2.putExtra("scale", true);
                    intent2.putExtra("crop", "true");
                    intent2.putExtra("return-data", false);
                    intent2.putExtra("outputX", avatar.getWidth());
                    intent2.putExtra("outputY", avatar.getHeight());
                    intent2.putExtra("noFaceDetection", true);
                    intent2.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
                    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
                        // The gallery file's path is wrapped in a FileProvider URI on API 24 and
                        // later, and in a file URI before that, as with the camera file.
                        Uri uri = FileProvider.getUriForFile(this, "cn.XiaoFuLianZi.provider", new File(path));
                        intent2.setDataAndType(uri, "image/*");
                        intent2.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        List<ResolveInfo> resInfoList = getPackageManager().queryIntentActivities(intent2, PackageManager.MATCH_DEFAULT_ONLY);
                        for (ResolveInfo resolveInfo : resInfoList) {
                            String packageName = resolveInfo.activityInfo.packageName;
                            grantUriPermission(packageName, temp_uri2, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                        }
                    } else {
                        intent2.setDataAndType(Uri.fromFile(new File(path)), "image/*");
                    }
                    intent2.putExtra(MediaStore.EXTRA_OUTPUT, temp_uri2);
                    startActivityForResult(intent2, REQUEST_PIC_CROP);
                    break;
                case REQUEST_PIC_CROP:
                    // The cropped file is displayed right away, before the upload finishes.
                    Glide.with(UserActivity.this).load(temp_file2).apply(options2).into(avatar);
                    ReqUserAvatar.Params params = new ReqUserAvatar.Params(App.getInstance().getLoginUser().user_id, temp_file2);
                    new ReqUserAvatar(params, new BaseResponse<ReqUserAvatar.Data>() {
                        @Override
                        public void onResponse(BaseRequest request, ReqUserAvatar.Data data) {
                            // On success the server's photo URL replaces the login user's and is
                            // saved through setUser. On failure only the server message is shown.
                            if ("success".equals(data.return_code)) {
                                App.getInstance().getLoginUser().photo_url = data.photo_img;
                                App.getInstance().setUser(App.getInstance().getLoginUser());
                            } else {
                                App.getInstance().showToast(data.return_msg);
                            }
                            // Whatever the outcome, the avatar is reloaded from the stored URL, so
                            // after a failed upload the previous picture shows again.
                            Glide.with(UserActivity.this).load(App.getInstance().getLoginUser().photo_url).apply(options1).into(avatar);
                        }

                        @Override
                        public void onResponseError(BaseRequest request) {
                            App.getInstance().showToast(R.string.request_error);
                            Glide.with(UserActivity.this).load(App.getInstance().getLoginUser().photo_url).apply(options1).into(avatar);
                        }
                    }, new LoadingDialog(this)).request();
                    break;
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back:
                onBackPressed();
                break;
            case R.id.logout:
                // Logging out clears only the token, saves the user, calls activityClear and opens
                // the login screen. The rest of the user record stays stored.
                App.getInstance().getLoginUser().token = null;
                App.getInstance().setUser(App.getInstance().getLoginUser());
                App.getInstance().activityClear();
                startActivity(new Intent(this, LoginActivity.class));
                break;
            case R.id.content_avatar:
                // Ignores the tap while a chooser is already open.
                if (dialog != null) {
                    return;
                }
                dialog = new PhotoDialog(this);
                dialogShow(dialog);
                break;
            case R.id.content_password:
                startActivity(new Intent(this, PasswordActivity.class));
                break;
            case R.id.find_teacher:
                startActivity(new Intent(this, TeacherActivity.class));
                overridePendingTransition(R.anim.activity_bottom_in, R.anim.activity_bottom_out);
                break;
            case R.id.camera:
                // Without the permission this asks for it and returns, leaving the chooser open.
                // onRequestPermissionsResult starts the camera once the permission is granted.
                if (!checkCameraPermission()) {
                    return;
                }
                // The chooser is closed and the field cleared before starting, so the avatar row
                // can open a fresh chooser later.
                dialogCancel(dialog);
                dialog = null;
                startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                        .putExtra(MediaStore.EXTRA_OUTPUT, temp_uri1), REQUEST_PIC_CAMERA);
                break;
            case R.id.gallery:
                // Same pattern as the camera: the gallery starts here only if read storage is
                // already granted, otherwise from onRequestPermissionsResult.
                if (!checkStoragePermission()) {
                    return;
                }
                dialogCancel(dialog);
                dialog = null;
                startActivityForResult(new Intent(Intent.ACTION_GET_CONTENT)
                        .setType("image/*"), REQUEST_PIC_GALLERY);
                break;
            case R.id.cancel:
                dialogCancel(dialog);
                dialog = null;
                break;
        }
    }

    private void initUser() {
        ReqUserLogin.UserBean user = App.getInstance().getLoginUser();
        // options1 shows the ic_avatar drawable while loading and when the load fails.
        Glide.with(avatar).load(user.photo_url).apply(options1).into(avatar);
        name.setText(user.user_name);
        phone.setText(user.user_phone);
        teacher.setText(user.teacher_name);
    }

    /**
     * Returns true only when the camera permission is already granted. Otherwise it starts the
     * system request and returns false, and the answer comes back under REQUEST_CAMERA_PERMISSION.
     */
    private boolean checkCameraPermission() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            return true;
        } else {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, REQUEST_CAMERA_PERMISSION);
            return false;
        }
    }

    /**
     * Same as the camera check, but for READ_EXTERNAL_STORAGE, with the answer under
     * REQUEST_STORAGE_PERMISSION.
     */
    private boolean checkStoragePermission() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            return true;
        } else {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, REQUEST_STORAGE_PERMISSION);
            return false;
        }
    }

}
