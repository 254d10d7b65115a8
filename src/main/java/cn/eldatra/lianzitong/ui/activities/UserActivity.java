/*
 * Shows the logged-in user's avatar, phone number and app version, and handles changing the avatar
 * and logging out. Tapping the avatar opens a PhotoDialog; its camera and gallery buttons check a
 * permission, close the dialog and start the capture or picker. A camera shot goes to temp_file1
 * and a gallery pick is turned into a file path. Either one is then sent to a crop activity that
 * writes a square image into temp_file2. That cropped file is shown at once, then uploaded with
 * ReqUserAvatar, and the returned photo url replaces the user's stored url on success. initUser
 * reloads avatar and phone from App's login user on each resume.
 */
package cn.eldatra.lianzitong.ui.activities;

import android.Manifest;
import android.content.DialogInterface;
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

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import cn.eldatra.lianzitong.request.ReqUserAvatar;
import cn.eldatra.lianzitong.request.ReqUserLogin;
import cn.eldatra.lianzitong.request.core.BaseRequest;
import cn.eldatra.lianzitong.request.core.BaseResponse;
import cn.eldatra.lianzitong.ui.App;
import cn.eldatra.lianzitong.ui.BaseActivity;
import cn.eldatra.lianzitong.ui.R;
import cn.eldatra.lianzitong.word.activities.LoginActivity;
import cn.eldatra.lianzitong.ui.dialog.ConfirmDialog;
import cn.eldatra.lianzitong.ui.dialog.LoadingDialog;
import cn.eldatra.lianzitong.ui.dialog.PhotoDialog;
import cn.eldatra.lianzitong.utils.MyFileProvider;
import cn.eldatra.lianzitong.utils.Uri2Path;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;

import java.io.File;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class UserActivity extends BaseActivity implements View.OnClickListener {
    /**
     * The permission codes and the picture codes share 101 and 102. They arrive through different
     * callbacks, so each switch only ever sees its own kind.
     */
    private static final int REQUEST_CAMERA_PERMISSION = 101;
    private static final int REQUEST_STORAGE_PERMISSION = 102;
    private static final int REQUEST_PIC_CAMERA = 101;
    private static final int REQUEST_PIC_GALLERY = 102;
    private static final int REQUEST_PIC_CROP = 103;
    private ConstraintLayout instruction;
    private ImageView avatar;
    private TextView phone;
    private PhotoDialog dialog;
    /**
     * Both files sit in the external cache dir under fixed names, so every new capture or crop
     * overwrites the previous one.
     */
    private File temp_file1, temp_file2;
    private Uri temp_uri1, temp_uri2;
    /**
     * options1 loads server avatars with normal caching. options2 skips the memory and disk
     * caches: the crop always lands in the same file, so a cached copy would show the previous
     * crop.
     */
    private RequestOptions options1, options2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user);
        EventBus.getDefault().register(this);

        options1 = new RequestOptions()
                .circleCrop()
                .placeholder(R.drawable.logo_main)
                .error(R.drawable.logo_main);
        options2 = new RequestOptions()
                .circleCrop()
                .skipMemoryCache(true)
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .placeholder(R.drawable.logo_main)
                .error(R.drawable.logo_main);

        instruction = findViewById(R.id.cl_instruction);
        avatar = findViewById(R.id.avatar);
        phone = findViewById(R.id.phone);
        TextView version_name = findViewById(R.id.version_name);

        version_name.setText(App.getInstance().getVersionName());
        temp_file1 = new File(getExternalCacheDir(), "photo_temp1.png");
        temp_file2 = new File(getExternalCacheDir(), "photo_temp2.png");

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            temp_uri1 = MyFileProvider.getUriForFile(this, "cn.XiaoFuLianZi.provider", temp_file1);
            temp_uri2 = MyFileProvider.getUriForFile(this, "cn.XiaoFuLianZi.provider", temp_file2);
        } else {
            temp_uri1 = Uri.fromFile(temp_file1);
            temp_uri2 = Uri.fromFile(temp_file2);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Refreshing on every resume keeps the avatar and phone in step with the current login
        // user.
        initUser();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_CAMERA_PERMISSION:
                // On denial a toast is shown and the photo dialog stays open, so the user can
                // retry or cancel.
                if (grantResults[0] == PackageManager.PERMISSION_DENIED) {
                    App.getInstance().showToast(R.string.user_permission1_message);
                } else {
                    // Permission was granted after a tap, so the action that
                    // checkCameraPermission or checkStoragePermission blocked is repeated here.
                    startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE).putExtra(MediaStore.EXTRA_OUTPUT, temp_uri1), REQUEST_PIC_CAMERA);
                    dialogCancel(dialog);
                    // Resetting to null re-arms the guard in onClick, so the next avatar tap can
                    // open a new dialog.
                    dialog = null;
                }
                break;
            case REQUEST_STORAGE_PERMISSION:
                if (grantResults[0] == PackageManager.PERMISSION_DENIED) {
                    App.getInstance().showToast(R.string.user_permission2_message);
                } else {
                    startActivityForResult(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), REQUEST_PIC_GALLERY);
                    dialogCancel(dialog);
                    dialog = null;
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        String path = null;
        // Any other result code, such as a cancelled capture, pick or crop, is ignored and nothing
        // changes.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case REQUEST_PIC_CAMERA:
                    // The capture in temp_uri1 is cropped to a 1:1 square the size of the avatar
                    // view in pixels. Because return-data is false, the crop is written to
                    // temp_uri2 rather than returned in the intent.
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
                    // Testing above M is the same as testing for N or later. The read flag covers
                    // only the data URI, while the output URI is an extra. Write access to
                    // temp_uri2 is therefore granted separately to every activity that can handle
                    // the crop intent.
                    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
                        intent1.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        List<ResolveInfo> res = getPackageManager().queryIntentActivities(intent1, PackageManager.MATCH_DEFAULT_ONLY);
                        for (ResolveInfo resolveInfo : res) {
                            String packageName = resolveInfo.activityInfo.packageName;
                            grantUriPermission(packageName, temp_uri2, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        }
                    }
                    intent1.putExtra(MediaStore.EXTRA_OUTPUT, temp_uri2);
                    startActivityForResult(intent1, REQUEST_PIC_CROP);
                    break;

                case REQUEST_PIC_GALLERY:
                    // A missing URI, or one that Uri2Path cannot turn into a non-empty path, shows
                    // the file error toast and stops before any crop.
                    if (data.getData() == null) {
                        App.getInstance().showToast(R.string.user_image_file_error);
                        return;
                    }
                    path = Uri2Path.getPath(UserActivity.this, data.getData());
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
                        // getUriForFile throws IllegalArgumentException when the picked path lies
                        // outside the roots configured for the provider.
                        Uri uri = FileProvider.getUriForFile(this, "cn.XiaoFuLianZi.provider", new File(path));
                        intent2.setDataAndType(uri, "image/*");
                        intent2.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        List<ResolveInfo> res = getPackageManager().queryIntentActivities(intent2, PackageManager.MATCH_DEFAULT_ONLY);
                        for (ResolveInfo resolveInfo : res) {
                            String packageName = resolveInfo.activityInfo.packageName;
                            grantUriPermission(packageName, temp_uri2, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        }
                    } else {
                        Uri uri = Uri.fromFile(new File(path));
                        intent2.setDataAndType(uri, "image/*");
                    }
                    intent2.putExtra(MediaStore.EXTRA_OUTPUT, temp_uri2);
                    startActivityForResult(intent2, REQUEST_PIC_CROP);
                    break;

                case REQUEST_PIC_CROP:
                    // The local crop is shown before the upload, using options2 so the file just
                    // written is read fresh.
                    Glide.with(this)
                            .load(temp_file2)
                            .apply(options2)
                            .into(avatar);
                    ReqUserAvatar.Params params = new ReqUserAvatar.Params(
                            App.getInstance().getLoginUser().user_id,
                            temp_file2);
                    BaseResponse<ReqUserAvatar.Data> response = new BaseResponse<ReqUserAvatar.Data>() {
                        @Override
                        public void onResponse(BaseRequest request, ReqUserAvatar.Data data) {
                            if ("success".equals(data.return_code)) {
                                App.getInstance().getLoginUser().photo_url = data.photo_img;
                                App.getInstance().setUser(App.getInstance().getLoginUser());
                            } else {
                                App.getInstance().showToast(data.return_msg);
                            }
                            // This reload runs whether or not the upload succeeded. On success it
                            // shows the new server image; on failure photo_url is unchanged, so
                            // the old avatar replaces the local preview. If the request itself
                            // fails, only the toast shows and the preview stays.
                            Glide.with(UserActivity.this)
                                    .load(App.getInstance().getLoginUser().photo_url)
                                    .apply(options1)
                                    .into(avatar);
                        }

                        @Override
                        public void onResponseError(BaseRequest request) {
                            App.getInstance().showToast(R.string.request_error);
                        }
                    };
                    ReqUserAvatar reqUserAvatar = new ReqUserAvatar(params, response, new LoadingDialog(this));
                    reqUserAvatar.request();
                    break;
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_back:
                onBackPressed();
                break;

            case R.id.cl_instruction:
                startActivity(new Intent(UserActivity.this, InstructionActivity.class));
                break;

            case R.id.avatar:
                // This guard keeps a second PhotoDialog from opening over one that is already
                // shown.
                if (dialog != null) return;
                dialogShow(dialog = new PhotoDialog(UserActivity.this));
                break;

            case R.id.camera:
                // Without the permission, a request is made and the dialog stays open.
                // onRequestPermissionsResult then starts the capture once it is granted.
                if (!checkCameraPermission()) return;
                dialogCancel(dialog);
                dialog = null;
                startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE).putExtra(MediaStore.EXTRA_OUTPUT, temp_uri1), REQUEST_PIC_CAMERA);
                break;

            case R.id.gallery:
                if (!checkStoragePermission()) return;
                dialogCancel(dialog);
                dialog = null;
                startActivityForResult(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), REQUEST_PIC_GALLERY);
                break;

            case R.id.cancel:
                dialogCancel(dialog);
                dialog = null;
                break;

            case R.id.logout:
                // After the user confirms, the token is cleared, the user is saved back through
                // setUser, activityClear is called and LoginActivity is opened.
                ConfirmDialog logoutDialog = new ConfirmDialog(UserActivity.this, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        App.getInstance().getLoginUser().token = null;
                        App.getInstance().setUser(App.getInstance().getLoginUser());
                        App.getInstance().activityClear();
                        startActivity(new Intent(UserActivity.this, LoginActivity.class));
                    }
                });
                dialogShow(logoutDialog);
                break;
        }
    }

    /**
     * Expects App to hold a logged-in user. The placeholder and error drawable in options1 cover a
     * missing or failing photo url.
     */
    private void initUser() {
        ReqUserLogin.UserBean user = App.getInstance().getLoginUser();
        Glide.with(avatar)
                .load(user.photo_url)
                .apply(options1)
                .into(avatar);
        phone.setText(user.user_phone);
    }

    /**
     * Returns true only when the permission is already held. Otherwise it starts an asynchronous
     * request and returns false, so the caller stops; the flow continues in
     * onRequestPermissionsResult under REQUEST_CAMERA_PERMISSION.
     */
    private boolean checkCameraPermission() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
                == PackageManager.PERMISSION_GRANTED) {
            return true;
        } else {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, REQUEST_CAMERA_PERMISSION);
            return false;
        }
    }

    /**
     * Works like checkCameraPermission for reading external storage, continuing under
     * REQUEST_STORAGE_PERMISSION.
     */
    private boolean checkStoragePermission() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED) {
            return true;
        } else {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, REQUEST_STORAGE_PERMISSION);
            return false;
        }
    }
}
