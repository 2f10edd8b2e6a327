/*
 * Runs a full-screen camera screen that photographs a handwritten signature and returns it as a
 * black-and-white image. createView builds every view in code. onResume opens the camera, and the
 * SurfaceHolder callbacks attach it (surfaceCreated), size it and start the preview
 * (surfaceChanged through initCamera), then release it (surfaceDestroyed, and also onPause). A
 * shutter tap passes the JPEG bytes to HandleImgTask, which decodes them into originBitmap,
 * converts them with ImageUtil.toBlackWhite using the shared threshold field and switches the
 * screen to review mode; the slider reruns that conversion through HandleRatioTask. The caller
 * receives result 18 with a Base64 PNG, 19 on cancel or back, or 20 when the camera fails.
 */
package cn.org.bjca.signet.component.seal.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.Camera;
import android.hardware.Camera.PictureCallback;
import android.hardware.Camera.ShutterCallback;
import android.hardware.Camera.Size;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Base64;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import cn.org.bjca.signet.component.seal.consts.SetSignImgConst;
import cn.org.bjca.signet.component.seal.utils.CamParaUtil;
import cn.org.bjca.signet.component.seal.utils.DisplayUtil;
import cn.org.bjca.signet.component.seal.utils.ImageUtil;
import cn.org.bjca.signet.component.seal.view.CapSignView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

public class CaptureSignActivity extends Activity implements SurfaceHolder.Callback, SetSignImgConst {
    /**
     * View ids that createView gives to the views it builds through setId. This class reaches
     * those views through the fields below, never by id lookup.
     */
    private static final int id_surface_camera = 0x60000001;//surfaceview 拍照
    private static final int id_cpv_view = 0x60000002;// 取景框画笔

    private static final int id_img_sign = 0x60000003;// 签名图像
    private static final int id_layout_center = 0x60000004;//整体布局
    private static final int id_layout_title = 0x60000005;// 标题栏布局

    private static final int id_ll_cap_btn_area = 0x60000006;// 拍照区域按钮布局
    private static final int id_fl_cap_btn_area = 0x60000007;// 拍照按钮/使用按钮布局
    private static final int id_imgv_capture = 0x60000008;// 拍照按钮
    private static final int id_btn_capture = 0x60000009;// 确定/重拍按钮
    private static final int id_ll_capsign_tip = 0x60000010;// 拍照提示布局
    private static final int id_fl_capsign_tip = 0x60000011;// 拍照提示布局
    private static final int id_ll_skb_area = 0x60000012;// 拉伸条布局

    private static final int id_txv_ratio = 0x60000013;// 调节对比度提示
    private static final int id_skb_ratio = 0x60000014;// 调节拉伸条
    private static final int id_txv_capsign_tip = 0x60000015;// 取景提示

    private static final int id_btn_capsign_back = 0x60000016;// 取消按钮
    private static final int id_txv_capsign_title = 0x60000017;// 拍照签名标题

    private static final int id_btn_capsign_sure = 0x60000018;// 拍照的签名提交

    /**
     * Frame overlay drawn over the live preview. It is visible only in capture mode and hidden
     * once a shot has been processed.
     */
    private CapSignView cpvSign;
    private SurfaceView surfaceView;
    private SurfaceHolder surfaceHolder;
    private ImageView imgvCapture;
    private FrameLayout flayoutCapBtnArea;
    /**
     * Null while no camera is held. onResume and the retake button open it; onPause and
     * surfaceDestroyed release it and set it back to null, so every use has to handle null.
     */
    private Camera mCamera = null;
    private Camera.Parameters mParams;
    /**
     * Chosen again by each initCamera call. pictureSize is also passed to ImageUtil.toBlackWhite
     * as the width and height of the shot.
     */
    private Size pictureSize, previewSize;
    /**
     * Written only by getDisplayRate and kept after each call.
     */
    private int mSurfaceViewW;
    private int mSurfaceViewH;

    private FrameLayout capSignLayout;
    private Button btnRetake;
    private ImageView imgSign;
    private TextView txvRatio;
    private SeekBar skbRatio;//调节拉伸参数
    private LinearLayout layoutCapTipArea;

    private LinearLayout layoutCapBtnArea;
    private Button btnTitleBack, btnTitleUseSign;
    private TextView txvCapSignTitle;
    private TextView txvCapsignTip;//取景提示

    private LinearLayout layoutSkbArea;//拉伸进度条布局
    private FrameLayout flayoutCapTipArea;//用于切换拉伸进度条和提示

    /**
     * Cutoff passed to ImageUtil.toBlackWhite for every conversion. The first shot uses 75; after
     * that, each release of the slider replaces it with a value from 0 to 255.
     */
    private int threshold = 75;
    /**
     * Holds the last decoded shot so that HandleRatioTask can convert it again at a new threshold
     * without taking another picture.
     */
    private Bitmap originBitmap;// 保存拍照原图数据,用于计算

    private LinearLayout layoutCenter;
    private LinearLayout layoutTitle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must come before setContentView, because window features cannot be requested once
        // content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout.LayoutParams llparams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        // createView creates surfaceView, so the holder lookup below only works after this call.
        setContentView(createView(), llparams);

        surfaceHolder = surfaceView.getHolder();// 获取holder
        // Registering here is what starts the camera chain: surfaceCreated attaches the camera
        // that onResume opened, and surfaceChanged starts the preview.
        surfaceHolder.addCallback(this);

        surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
    }

    /**
     * takePicture is given this shutter callback and mRawCallback, but both are empty; only the
     * JPEG callback does any work.
     */
    private ShutterCallback mShutterCallback = new ShutterCallback() {
        public void onShutter() {
        }
    };

    private PictureCallback mRawCallback = new PictureCallback() {
        public void onPictureTaken(byte[] _data, Camera _camera) {

        }
    };

    private PictureCallback mJpegPictureCallback = new PictureCallback() {
        public void onPictureTaken(byte[] _data, Camera _camera) {
            // Moves decoding and thresholding off the callback into HandleImgTask, which shows a
            // progress dialog while it runs.
            new HandleImgTask().execute(_data);
        }
    };


    /**
     * Builds the whole view tree without XML and returns it. The root FrameLayout stacks, bottom
     * to top, the camera surface, the CapSignView frame, the result image and the control column
     * layoutCenter. Children added later draw over earlier ones, so the controls always sit above
     * the preview or the result. Every size is a fraction of the screen size read below.
     */
    @SuppressWarnings("deprecation")
    private View createView() {
        FrameLayout.LayoutParams lp1, lp3;
        LinearLayout.LayoutParams lp2;

        // Screen width and height in pixels. All widths and heights below are fractions of these,
        // truncated to int; a 1920-pixel height gives a 230-pixel title bar (0.12) and a 441-pixel
        // tip area (0.23).
        WindowManager manage = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        int screenWidth = manage.getDefaultDisplay().getWidth();
        int screenHeight = manage.getDefaultDisplay().getHeight();

        capSignLayout = new FrameLayout(this);
        lp1 = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        capSignLayout.setLayoutParams(lp1);

        lp1 = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER);
        surfaceView = new SurfaceView(this);
        surfaceView.setId(id_surface_camera);
        capSignLayout.addView(surfaceView, lp1);

        lp1 = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER);
        cpvSign = new CapSignView(this, null);
        cpvSign.setId(id_cpv_view);
        capSignLayout.addView(cpvSign, lp1);

        lp1 = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER);
        // Shows the processed signature on white. It stays invisible until HandleImgTask sets a
        // bitmap and hides the surface.
        imgSign = new ImageView(this);
        imgSign.setId(id_img_sign);
        imgSign.setBackgroundColor(Color.WHITE);
        imgSign.setVisibility(View.INVISIBLE);
        capSignLayout.addView(imgSign, lp1);

        layoutCenter = new LinearLayout(this);
        layoutCenter.setId(id_layout_center);
        layoutCenter.setOrientation(LinearLayout.VERTICAL);
        {
            // width = 1.0, height = 0.12
            this.layoutTitle = new LinearLayout(this);
            this.layoutTitle.setId(id_layout_title);
            this.layoutTitle.setOrientation(LinearLayout.HORIZONTAL);
            this.layoutTitle.setBackgroundColor(0xfff8f8f8);
            this.layoutTitle.setGravity(Gravity.CENTER);
            // The title bar, with its cancel and use buttons, stays hidden during capture.
            // HandleImgTask.onPostExecute shows it, so the use button cannot be pressed before an
            // image exists.
            this.layoutTitle.setVisibility(View.INVISIBLE);
            {
                this.btnTitleBack = new Button(this);
                this.btnTitleBack.setId(id_btn_capsign_back);
                this.btnTitleBack.setBackgroundColor(0xfff8f8f8);
                this.btnTitleBack.setEnabled(true);
                this.btnTitleBack.setPadding(10, 10, 10, 10);
                this.btnTitleBack.setText("取消");
                this.btnTitleBack.setTextColor(0xff999999);
                this.btnTitleBack.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18.0f);
                this.btnTitleBack.setOnClickListener(new Button.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Cancel hands result code 19 to the caller, the same code the back key
                        // produces in onKeyDown.
                        CaptureSignActivity.this.setResult(19);
                        CaptureSignActivity.this.finish();
                    }
                });
                // Title bar widths are split 10% cancel, 80% title and 10% use button, all at the
                // bar's full height.
                lp2 = new LinearLayout.LayoutParams((int) (screenWidth * 0.1), (int) (screenHeight * 0.12));
                this.layoutTitle.addView(btnTitleBack, lp2);
            }
            {
                this.txvCapSignTitle = new TextView(this);
                this.txvCapSignTitle.setId(id_txv_capsign_title);
                this.txvCapSignTitle.setBackgroundColor(0xfff8f8f8);
                this.txvCapSignTitle.setGravity(Gravity.CENTER);
                this.txvCapSignTitle.setPadding(10, 10, 10, 10);
                this.txvCapSignTitle.setText("拍照签名");
                this.txvCapSignTitle.setTextColor(0xff999999);
                this.txvCapSignTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18.0f);
                lp2 = new LinearLayout.LayoutParams((int) (screenWidth * 0.8), (int) (screenHeight * 0.12));
                this.layoutTitle.addView(this.txvCapSignTitle, lp2);
            }
            {
                this.btnTitleUseSign = new Button(this);
                this.btnTitleUseSign.setId(id_btn_capsign_sure);
                this.btnTitleUseSign.setBackgroundColor(0xfff8f8f8);
                this.btnTitleUseSign.setEnabled(true);
                this.btnTitleUseSign.setPadding(10, 10, 10, 10);
                this.btnTitleUseSign.setText("采用");
                this.btnTitleUseSign.setTextColor(0xff999999);
                this.btnTitleUseSign.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18.0f);

                this.btnTitleUseSign.setOnClickListener(new Button.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Relies on imgSign holding a BitmapDrawable. That is true only after
                        // HandleImgTask has set a bitmap, which happens before this bar becomes
                        // visible.
                        Bitmap image = ((BitmapDrawable) CaptureSignActivity.this.imgSign.getDrawable())
                                .getBitmap();

                        ByteArrayOutputStream baos = new ByteArrayOutputStream();
                        // PNG is lossless, so the quality argument of 100 has no effect. The bytes
                        // are those of whatever bitmap imgSign shows, including any slider rerun.
                        image.compress(Bitmap.CompressFormat.PNG, 100, baos);
                        byte[] imageByte = baos.toByteArray();
                        // Base64.DEFAULT wraps the output into lines, so the string the caller
                        // receives contains line breaks.
                        String sign = Base64.encodeToString(imageByte, Base64.DEFAULT);

                        Intent dataIn = new Intent();
                        dataIn.putExtra("BUNDLE_KEY_SIGN_IMAGE", sign);
                        // Result code 18 carries the Base64 image under the extra key
                        // BUNDLE_KEY_SIGN_IMAGE.
                        CaptureSignActivity.this.setResult(18, dataIn);
                        CaptureSignActivity.this.finish();
                    }
                });
                lp2 = new LinearLayout.LayoutParams((int) (screenWidth * 0.1), (int) (screenHeight * 0.12));
                this.layoutTitle.addView(btnTitleUseSign, lp2);
            }
            layoutCenter.addView(this.layoutTitle, new LinearLayout.LayoutParams(screenWidth, (int) (screenHeight * 0.12)));

            this.layoutCapBtnArea = new LinearLayout(this);
            this.layoutCapBtnArea.setOrientation(LinearLayout.HORIZONTAL);
            this.layoutCapBtnArea.setId(id_ll_cap_btn_area);
            // Right gravity, together with the 90%-wide empty spacer added below, pushes the
            // shutter and retake column against the right edge.
            this.layoutCapBtnArea.setGravity(Gravity.RIGHT);

            {

                // Size of the empty spacer that fills the left part of the capture row.
                lp2 = new LinearLayout.LayoutParams(
                        (int) (screenWidth * 0.9),
                        (int) (screenHeight * 0.77)
                );


                // Only occupies space; nothing is drawn in this view.
                this.layoutCapBtnArea.addView(new LinearLayout(this), lp2);
                {
                    LinearLayout llFreeCapBtnArea = new LinearLayout(this);
                    llFreeCapBtnArea.setGravity(Gravity.CENTER);
                    {
                        // Holds the shutter image and the retake button in the same spot; only one
                        // of them is visible at a time, and each click handler or task swaps them.
                        this.flayoutCapBtnArea = new FrameLayout(this);
                        this.flayoutCapBtnArea.setId(id_fl_cap_btn_area);


                        this.imgvCapture = new ImageView(this);
                        this.imgvCapture.setId(id_imgv_capture);

                        AssetManager am = getAssets();
                        InputStream is = null;
                        // Loads the shutter icon from the app assets. If open fails, the trace is
                        // printed and is remains null.
                        try {
                            is = am.open("SignImgPages/images/shoot_capture.png");
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        Drawable d = Drawable.createFromStream(is, null);
                        // Closes the stream after the drawable has been built from it. A null
                        // stream skips the close.
                        try {
                            if (is != null) {
                                is.close();
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                        }

                        imgvCapture.setImageDrawable(d);
                        imgvCapture.setOnClickListener(new OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // mCamera is null between onPause and onResume, or after the
                                // camera failed to open. One picture at a time: initCamera
                                // enables the shutter again once the preview runs.
                                v.setEnabled(false);
                                mCamera.takePicture(mShutterCallback, mRawCallback, mJpegPictureCallback);
                            }
                        });
                        // The shutter icon is centered in its frame at 15% of the screen width and
                        // height.
                        lp3 = new FrameLayout.LayoutParams(
                                (int) (screenWidth * 0.15),
                                (int) (screenHeight * 0.15)
                                , Gravity.CENTER);
                        this.flayoutCapBtnArea.addView(imgvCapture, lp3);
                        lp3 = new FrameLayout.LayoutParams(
                                (int) (screenWidth * 0.15),
                                (int) (screenHeight * 0.77)
                        );


                        this.btnRetake = new Button(this);
                        this.btnRetake.setId(id_btn_capture);
                        this.btnRetake.setGravity(Gravity.CENTER_VERTICAL);
                        this.btnRetake.setBackgroundColor(Color.WHITE);
                        // Starts with the label 确定 and hidden; HandleImgTask shows it after a shot
                        // and relabels it 重拍.
                        this.btnRetake.setText("确定");
                        this.btnRetake.setTextColor(0xff008ce6);
                        this.btnRetake.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15.0f);
                        this.btnRetake.setVisibility(View.INVISIBLE);
                        this.btnRetake.setOnClickListener(new OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                // Retake: restores capture mode. Hiding the surface after the last
                                // shot destroyed it, and surfaceDestroyed released the camera, so
                                // the camera has to be opened again here. One that onResume
                                // opened since then is released first.
                                imgvCapture.setVisibility(View.VISIBLE);
                                surfaceView.setVisibility(View.VISIBLE);
                                layoutSkbArea.setVisibility(View.INVISIBLE);
                                // A camera still held at this point came from onResume after the
                                // shot, and it is released so that the open below does not fail on
                                // a camera that is already in use.
                                if (mCamera != null) {
                                    mCamera.release();
                                    mCamera = null;
                                }
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
                                    //Camera.open()在安卓SDK2.3版本开始支持打开指定摄像头，而且默认常量CAMERA_FACING_BACK打开后置摄像头
                                    try {
                                        mCamera = Camera.open(0);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        // On an open failure the activity ends with result 20,
                                        // like every other camera error here, and the return skips
                                        // the setup below.
                                        CaptureSignActivity.this.setResult(20);
                                        CaptureSignActivity.this.finish();
                                        return;
                                    }

                                } else {
                                    mCamera = Camera.open();
                                }
                                // Registers this activity with the holder again. The preview is
                                // pointed at the holder with orientation 0 before initCamera sizes
                                // the camera and starts it.
                                surfaceHolder = surfaceView.getHolder();// 获取holder
                                surfaceHolder.addCallback(CaptureSignActivity.this);
                                surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

                                if (mCamera != null) {
                                    try {
                                        mCamera.setPreviewDisplay(surfaceHolder);
                                        mCamera.setDisplayOrientation(0);
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                        CaptureSignActivity.this.setResult(20);
                                        CaptureSignActivity.this.finish();
                                    }
                                }
                                // Starts the preview and re-enables the shutter. The surface was
                                // made visible again above, so surfaceChanged may call initCamera
                                // a second time once the new surface exists.
                                initCamera();

                                // Switches back to capture mode: result image and retake button
                                // hidden, frame overlay and framing tip shown.
                                imgSign.setVisibility(View.INVISIBLE);

                                btnRetake.setVisibility(View.INVISIBLE);

                                cpvSign.setVisibility(View.VISIBLE);
                                txvCapsignTip.setVisibility(View.VISIBLE);

                            }
                        });

                        this.flayoutCapBtnArea.addView(btnRetake, lp3);
                        {
                            llFreeCapBtnArea.addView(this.flayoutCapBtnArea, new LinearLayout.LayoutParams(
                                    (int) (screenWidth * 0.1),
                                    (int) (screenHeight * 0.77)
                            ));
                        }
                    }
                    this.layoutCapBtnArea.addView(llFreeCapBtnArea, new FrameLayout.LayoutParams((int) (screenWidth * 0.1),
                            (int) (screenHeight * 0.77)));
                }
            }
            // Height 0 with a weight makes this row take whatever height layoutCenter has left
            // after the title bar and the tip area. At a 1920-pixel screen that is 1920 - 230 -
            // 441 = 1249 pixels.
            layoutCenter.addView(this.layoutCapBtnArea, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, 0, 0.77f));

            {
                // width = 1.0, height = 0.23
                {
                    this.layoutCapTipArea = new LinearLayout(this);
                    this.layoutCapTipArea.setId(id_ll_capsign_tip);
                    this.layoutCapTipArea.setGravity(Gravity.CENTER);
                    this.layoutCapTipArea.setBackgroundColor(Color.WHITE);
                    this.layoutCapTipArea.setOrientation(LinearLayout.VERTICAL);
                    this.layoutCapTipArea.setVisibility(View.VISIBLE);
                    {
                        // The slider area and the framing tip are both added to this frame at the
                        // same size. Capture mode shows the tip and review mode shows the slider,
                        // so they never appear together.
                        this.flayoutCapTipArea = new FrameLayout(this);
                        this.flayoutCapTipArea.setId(id_fl_capsign_tip);

                        {
                            // This frame belongs to the capture column built above. It is made
                            // visible here so that the shutter shows when the screen opens.
                            this.flayoutCapBtnArea.setVisibility(View.VISIBLE);
                        }

                        {
                            //调节拉伸区域
                            this.layoutSkbArea = new LinearLayout(this);
                            this.layoutSkbArea.setId(id_ll_skb_area);
                            this.layoutSkbArea.setOrientation(LinearLayout.VERTICAL);
                            this.layoutSkbArea.setGravity(Gravity.CENTER);
                            // Hidden until a shot has been processed, because the slider only
                            // reworks originBitmap and that bitmap exists only after a picture.
                            this.layoutSkbArea.setVisibility(View.INVISIBLE);
                            {
                                this.txvRatio = new TextView(this);
                                this.txvRatio.setId(id_txv_ratio);
                                txvRatio.setGravity(Gravity.CENTER);
                                this.txvRatio.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15.0f);
                                this.txvRatio.setTextColor(0xff999999);
                                this.txvRatio.setText("滑动调整对比度");
                                this.layoutSkbArea.addView(this.txvRatio, new LinearLayout.LayoutParams(
                                        screenWidth,
                                        (int) (screenHeight * 0.06)
                                ));
                            }
                            {
                                skbRatio = new SeekBar(this);
                                skbRatio.setId(id_skb_ratio);
                                // Starting position 30 on the 0 to 100 bar. It only affects
                                // threshold once the user releases the bar.
                                skbRatio.setProgress(30);
                                // Only the release of the slider triggers work, so dragging does
                                // not start one conversion task per progress step.
                                skbRatio.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                                    @Override
                                    public void onStopTrackingTouch(SeekBar seekBar) {
                                        // Maps progress 0 to 100 onto 0 to 255 and truncates.
                                        // Progress 30 gives 30 / 100 * 255 = 76.5, so 76; progress
                                        // 100 gives 255; progress 0 gives 0.
                                        threshold = (int) (seekBar.getProgress() / 100.0f * 255);
                                        // The threshold argument is ignored by HandleRatioTask,
                                        // which reads the field that was set on the line above.
                                        new HandleRatioTask(threshold).execute();
                                    }

                                    @Override
                                    public void onStartTrackingTouch(SeekBar seekBar) {

                                    }

                                    @Override
                                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                                    }
                                });
                                // Row of an empty 10% text view, the 80% slider and another empty
                                // 10% text view, which centers the bar with margins on both sides.
                                LinearLayout llSkbArea = new LinearLayout(this);
                                llSkbArea.setOrientation(LinearLayout.HORIZONTAL);
                                llSkbArea.setGravity(Gravity.CENTER);

                                TextView txv1 = new TextView(this);
                                llSkbArea.addView(txv1,
                                        (int) (screenWidth * 0.1),
                                        (int) (screenHeight * 0.08));

                                llSkbArea.addView(skbRatio,
                                        new LinearLayout.LayoutParams((int) (screenWidth * 0.8),
                                                (int) (screenHeight * 0.08))
                                );

                                TextView txv2 = new TextView(this);
                                llSkbArea.addView(txv2,
                                        (int) (screenWidth * 0.1),
                                        (int) (screenHeight * 0.08));


                                this.layoutSkbArea.addView(llSkbArea,
                                        screenWidth,
                                        (int) (screenHeight * 0.08)
                                );
                                {
                                    // Empty text line below the bar that fills the rest of the
                                    // slider area's height.
                                    TextView txvR1 = new TextView(this);
                                    txvR1.setGravity(Gravity.CENTER);
                                    txvR1.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15.0f);
                                    txvR1.setTextColor(0xff999999);
                                    this.layoutSkbArea.addView(txvR1, new LinearLayout.LayoutParams(
                                            screenWidth,
                                            (int) (screenHeight * 0.06)
                                    ));
                                }
                            }
                            this.flayoutCapTipArea.addView(this.layoutSkbArea, new LinearLayout.LayoutParams(screenWidth,
                                    (int) (screenHeight * 0.23)));
                        }
                        {
                            this.txvCapsignTip = new TextView(this);
                            txvCapsignTip.setId(id_txv_capsign_tip);
                            this.txvCapsignTip.setGravity(Gravity.CENTER);
                            this.txvCapsignTip.setText("请将签名完整放于取景框内");
                            this.txvCapsignTip.setTextColor(0xff999999);
                            this.txvCapsignTip.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18.0f);
                            this.flayoutCapTipArea.addView(this.txvCapsignTip, new LinearLayout.LayoutParams(screenWidth,
                                    (int) (screenHeight * 0.23)));
                        }
                        this.layoutCapTipArea.addView(this.flayoutCapTipArea,new FrameLayout.LayoutParams
                                (screenWidth,
                                (int) (screenHeight * 0.23)));
                    }
                }
                layoutCenter.addView(this.layoutCapTipArea,
                        new LinearLayout.LayoutParams(
                                screenWidth,
                                (int) (screenHeight * 0.23)
                        )
                );
            }
        }
        // layoutCenter is given the exact screen size, so its rows add up against screenHeight and
        // not against the space the root frame actually gets.
        capSignLayout.addView(layoutCenter, new LinearLayout.LayoutParams(
                screenWidth,
                screenHeight
        ));

        return capSignLayout;
    }

    /**
     * Width over height of the surface after each side goes through DisplayUtil.px2dip. initCamera
     * uses it to choose the picture size, while previews use the pixel ratio from getDisplayRate.
     */
    private float getPictureRate() {
        return (float) DisplayUtil.px2dip(this, surfaceView.getWidth()) /
                (float) DisplayUtil.px2dip(this, surfaceView.getHeight());
    }

    //相机显示区域
    private float getDisplayRate() {
        // Width over height in pixels. A height of 0 before layout makes it NaN.
        mSurfaceViewW = surfaceView.getWidth();
        mSurfaceViewH = surfaceView.getHeight();
        // For example, a 1080 by 1920 surface gives 0.5625.
        return (float) mSurfaceViewW / (float) mSurfaceViewH;
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {


        if (mCamera != null) {
            try {
                mCamera.setPreviewDisplay(holder);
                mCamera.setDisplayOrientation(90);//旋转相机90度
            } catch (Exception e) {
                e.printStackTrace();
                CaptureSignActivity.this.setResult(20);
                CaptureSignActivity.this.finish();
            }

        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width,
                               int height) {
        if (mCamera == null) {
            return;
        }
        initCamera();
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        if (mCamera != null) {
            mCamera.stopPreview();
            mCamera.release();
            mCamera = null;
        }

    }

    /**
     * Expects mCamera to be open and the surface to have its size, because both aspect ratios are
     * read from surfaceView. It chooses the picture size from the dip ratio and the preview size
     * from the pixel ratio through CamParaUtil, then starts the preview. Callers are
     * surfaceChanged and the retake button.
     */
    private void initCamera() {
        float displayRate = getDisplayRate();
        float pictureRate = getPictureRate();

        mParams = mCamera.getParameters();
        mParams.setPictureFormat(ImageFormat.JPEG);
        // The supported picture sizes, pictureRate, -1 and 1600 all go to CamParaUtil.getPropSize,
        // which returns the size later used for every black-and-white conversion.
        pictureSize = CamParaUtil.getInstance().getPropSize(
                mParams.getSupportedPictureSizes(), pictureRate, -1,1600);

        mParams.setPictureSize(pictureSize.width, pictureSize.height);
        previewSize = CamParaUtil.getInstance().getPropSize(
                mParams.getSupportedPreviewSizes(), displayRate);
        mParams.setPreviewSize(previewSize.width, previewSize.height);
        // Sets the display orientation to 0 after surfaceCreated had set 90, so the preview ends
        // up unrotated.
        mCamera.setDisplayOrientation(0);

        CamParaUtil.getInstance().printSupportFocusMode(mParams);
        List<String> focusModes = mParams.getSupportedFocusModes();
        // Continuous picture focus is used only when the camera reports support for it; otherwise
        // the camera's default focus mode stays.
        if (focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
            mParams.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
        }

        //设置参数
        mCamera.setParameters(mParams);

        try {
            mCamera.startPreview();
            // The shutter click disabled the button, so this is the single place that enables it
            // again, and it runs only after the preview has started. If startPreview throws, the
            // activity ends with result 20.
            imgvCapture.setEnabled(true);
        } catch (Exception e) {
            e.printStackTrace();
            CaptureSignActivity.this.setResult(20);
            CaptureSignActivity.this.finish();
        }
    }

    @Override
    public synchronized void onPause() {
        super.onPause();
        if (mCamera != null) {
            mCamera.stopPreview();
            mCamera.release();
            mCamera = null;
        }

    }

    @Override
    public void onResume() {
        //		初始化摄像头
        super.onResume();
        // Camera.open(int) exists from API level 9 onward, where id 0 is used. Older versions open
        // the default back camera.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            //Camera.open()在安卓SDK2.3版本开始支持打开指定摄像头，而且默认常量CAMERA_FACING_BACK打开后置摄像头
            try {
                mCamera = Camera.open(0);
            } catch (Exception e) {
                // An open failure ends the activity with result 20, and mCamera keeps whatever it
                // held before the call.
                e.printStackTrace();
                CaptureSignActivity.this.setResult(20);
                CaptureSignActivity.this.finish();
            }

        } else {
            mCamera = Camera.open();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Returning true consumes the back key, so the default back handling does not run and the
        // caller sees 19, the same as the cancel button.
        if (keyCode == KeyEvent.KEYCODE_BACK) { // 监控/拦截/屏蔽返回键
            CaptureSignActivity.this.setResult(19);
            CaptureSignActivity.this.finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Turns the JPEG bytes of a shot into the black-and-white image and switches the screen from
     * capture mode to review mode. The dialog is shown before the work begins and dismissed once
     * the UI has been updated.
     */
    private class HandleImgTask extends AsyncTask<byte[], Integer, Boolean> {
        private Bitmap resultImage;
        private ProgressDialog pDialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pDialog = ProgressDialog.show(CaptureSignActivity.this, null, "签名处理中...");
        }

        protected Boolean doInBackground(byte[]... params) {
            // With null bytes, no new shot is decoded and the conversion below reuses the previous
            // originBitmap.
            if (params[0] != null) {
                CaptureSignActivity.this.originBitmap = BitmapFactory.decodeByteArray(params[0], 0,
                        params[0].length);
                synchronized (CaptureSignActivity.this) {// onPause releases the camera under this lock
                    if (mCamera != null) {
                        mCamera.stopPreview();
                    }
                }
            }
            // Uses pictureSize from the last initCamera call, together with the current
            // threshold.
            resultImage = ImageUtil.toBlackWhite(originBitmap, threshold, pictureSize.width, pictureSize.height);

            return true;
        }

        protected void onPostExecute(Boolean result) {
            pDialog.dismiss();
            // Review mode: the shutter, framing tip and frame overlay are hidden, and the retake
            // button, slider and title bar with the use button are shown.
            imgvCapture.setVisibility(View.INVISIBLE);

            btnRetake.setVisibility(View.VISIBLE);
            layoutSkbArea.setVisibility(View.VISIBLE);
            txvCapsignTip.setVisibility(View.INVISIBLE);
            layoutTitle.setVisibility(View.VISIBLE);

            cpvSign.setVisibility(View.INVISIBLE);

            if (result) {
                imgSign.setImageBitmap(resultImage);
                // Hiding the surface destroys it, which runs surfaceDestroyed and releases the
                // camera while the result is on screen.
                surfaceView.setVisibility(View.INVISIBLE);
                imgSign.setVisibility(View.VISIBLE);
                btnRetake.setText("重拍");
                btnRetake.setTextColor(0xff0073c8);
                btnRetake.setBackgroundColor(Color.WHITE);
                txvCapsignTip.setVisibility(View.INVISIBLE);
            } else {
                Toast.makeText(CaptureSignActivity.this, "失败...", Toast.LENGTH_SHORT).show();
            }
            super.onPostExecute(result);
        }
    }

    /**
     * Re-thresholds originBitmap after a slider change. It reads the activity's threshold field,
     * which the slider listener updates before starting the task.
     */
    private class HandleRatioTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * Each run creates its own dialog, which blocks the screen until the new bitmap is set.
         */
        private ProgressDialog pDialog;
        private Bitmap bitmap = null;

        public HandleRatioTask(int threshold) {

        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pDialog = ProgressDialog.show(CaptureSignActivity.this, null, "签名处理中...");
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // Repeats the conversion of HandleImgTask on the kept originBitmap, using the new
            // threshold and the pictureSize from the last initCamera call.
            bitmap = ImageUtil.toBlackWhite(originBitmap,
                    threshold, pictureSize.width, pictureSize.height);
            return true;
        }

        protected void onPostExecute(Boolean result) {
            // Replaces the displayed image, so the use button later encodes this version and not
            // the first result.
            imgSign.setImageBitmap(bitmap);
            pDialog.dismiss();
            super.onPostExecute(result);
        }
    }
}
