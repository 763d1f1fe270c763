/*
 * Plays a sound clip taken from the shared decode result, with a note picture, a play/pause
 * button, a volume picture and, for online data only, a button that opens the clip's address.
 * onCreate decodes Speex data when the extension is spx, writes the bytes to a private app file
 * and plays that file with a MediaPlayer. The file's path is kept in dst so the player can be
 * loaded again after an error. nowPlaying and playerReset are shared by the listeners, onClick and
 * onDestroy to choose between starting, pausing, reloading and stopping. The volume keys move the
 * music stream in steps of one fifth of its maximum and update the volume picture.
 */
package jp.co.sydetia.cctmobile.src.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.xiph.speex.JSpeexDec;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import jp.co.sydetia.cctmobile.src.R;
import jp.co.sydetia.cctmobile.src.util.ControlManager;
import jp.co.sydetia.cctmobile.src.util.DecodeResultData;
import jp.co.sydetia.cctmobile.src.util.OnlineDataInfo;

/**
 *◆音楽表示クラス<br>
 *◇作成内容 音楽表示＆再生
 */
public class SoundView extends Activity implements View.OnClickListener{
	
	/**
	 * デバッグ用ＴＡＧ名
	 */
	private static final String TAG = "SoundView";	
	
    /**
     * Created in onCreate only after the bytes are saved, and stays null if that fails; onClick
     * and onDestroy both check for null.
     */
    MediaPlayer player;

    /**
     * True from start until pause or completion; onClick uses it to choose between starting and
     * pausing.
     */
    boolean nowPlaying;

    /** Set when the error listener has reset the player, which then needs its file again. */
    boolean playerReset;

    AudioTrack audioTrack;

    /**
     * imgbtn is built only for online data, so with offline data it stays null and onClick never
     * matches it.
     */
    ImageButton imgbtn, PlayMode;
    Bitmap VolBmp;
    ImageView PlayVol;
    LinearLayout imgLayout, playLayout, volLayout;

    /**
     * mUrl holds the online page address and stays empty offline, so the link button then does
     * nothing; dst is the full path of the saved sound file, reused to reload the player after an
     * error.
     */
    String mUrl = "", dst = "";

    /**
     * Read once when the activity object is constructed, before onCreate runs.
     */
    DecodeResultData decodeResultData = ControlManager.getDecodeResultData();
    
    AudioManager AudMng;
    /**
     * AudVol mirrors the music stream volume and is kept a whole multiple of Audstp, which is one
     * fifth of AudMaxVol, so it maps onto the step pictures.
     */
    int AudMaxVol;
    int AudVol;
    int Audstp;

    /** buf をファイル名:fileName で保存する **/
    private void saveBuf(String fileName, byte[] Data) throws IOException {
        // MODE_PRIVATE replaces any earlier file of the same name in the app's own files folder,
        // which getFileStreamPath later resolves to.
        final FileOutputStream output = openFileOutput(fileName,
                MODE_PRIVATE);
        output.write(Data);
        output.close();
    }

    private void AudioVolumeImage() {
        // Picks the picture from the number of whole steps in AudVol; for example AudVol 9 with
        // Audstp 3 gives 9/3 = 3 and music_f_3.
        if (AudVol==0) 
            VolBmp=BitmapFactory.decodeResource(getResources(), R.drawable.music_f_0);
        else if (AudVol/Audstp==1)
            VolBmp=BitmapFactory.decodeResource(getResources(), R.drawable.music_f_1);
        else if (AudVol/Audstp==2)
            VolBmp=BitmapFactory.decodeResource(getResources(), R.drawable.music_f_2);
        else if (AudVol/Audstp==3)
            VolBmp=BitmapFactory.decodeResource(getResources(), R.drawable.music_f_3);
        else if (AudVol/Audstp==4)
            VolBmp=BitmapFactory.decodeResource(getResources(), R.drawable.music_f_4);
        else if (AudVol/Audstp==5)
            VolBmp=BitmapFactory.decodeResource(getResources(), R.drawable.music_f_5);
        PlayVol.setImageBitmap(VolBmp);
    }
    
    /**
     * Builds the note, play-button and volume rows that both branches of onCreate stack into their
     * layout. It reads AudVol and Audstp, so it must run after they are set, and it creates
     * PlayVol and PlayMode, which later code uses.
     */
    private void commonPartsMake() {
        PlayVol = new ImageView(getApplicationContext());

        AudioVolumeImage();

        PlayVol.setImageBitmap(VolBmp);

        volLayout = new LinearLayout(getApplicationContext());
        volLayout.addView(PlayVol, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        volLayout.setGravity(Gravity.CENTER);
        volLayout.setPadding(0, 4, 0, 0);
        
        ImageView Onpu= new ImageView(getApplicationContext());
        Bitmap OnpuImg=BitmapFactory.decodeResource(getResources(), R.drawable.onpu);
        Onpu.setImageBitmap(OnpuImg);
        
        imgLayout = new LinearLayout(getApplicationContext());
        imgLayout.addView(Onpu, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        imgLayout.setGravity(Gravity.CENTER);
        imgLayout.setPadding(0, 24, 0, 0);
        
        // Starts with the music_play picture because onCreate begins playback right after the
        // layout is built.
        PlayMode = new ImageButton(getApplicationContext());
        Bitmap pbMode = BitmapFactory.decodeResource(getResources(), R.drawable.music_play);
        PlayMode.setImageBitmap(pbMode);

        PlayMode.setOnClickListener(this);
        playLayout = new LinearLayout(getApplicationContext());
        playLayout.addView(PlayMode, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        playLayout.setGravity(Gravity.CENTER);
        playLayout.setPadding(0, 20, 0, 0);
        
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        AudMng = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
        int mode = AudMng.getRingerMode();
        // In silent and vibrate ringer modes the music stream is muted first, so the volume read
        // below starts at 0.
        if ((AudioManager.RINGER_MODE_SILENT == mode)|| (AudioManager.RINGER_MODE_VIBRATE == mode) ) {
        	AudMng.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);   //消音・バイブMode
        }
        
        AudMaxVol = AudMng.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        AudVol = AudMng.getStreamVolume(AudioManager.STREAM_MUSIC);
        Audstp=AudMaxVol/5;
        // Rounds a volume that is not on a step up to the next step: with maximum 15 the step is
        // 3, and a volume of 7 fails 7/3*3 == 7, so it becomes (2+1)*3 = 9.
        if ((AudVol/ Audstp*Audstp)!=AudVol) {
        	AudVol=(AudVol/ Audstp+1)*Audstp; 	
        }        
        
        // ext is the text after the last dot in lower case, so "Voice.SPX" gives "spx"; with no
        // dot lastIndexOf returns -1 and ext is the whole name.
        String fileName = decodeResultData.mFileName.toLowerCase();
        String ext = fileName.substring(fileName.lastIndexOf('.') + 1, fileName
                .length());

        if (decodeResultData.isOnlineFlg()) {

            try {

                byte[] dataBuf = null;

                OnlineDataInfo onlineDataInfo = decodeResultData
                        .getOnlineDataInfo();

                // Speex data is decoded before saving; any other format is saved and played as
                // received.
                if ("spx".equals(ext)) {

                    dataBuf = JSpeexDec.decode(onlineDataInfo.getDataByte());
                } else {

                    dataBuf = onlineDataInfo.getDataByte();
                }

                mUrl = onlineDataInfo.getUrl();

                commonPartsMake();

                imgbtn = new ImageButton(getApplicationContext());
                Bitmap btnImage = BitmapFactory.decodeResource(this
                        .getResources(), R.drawable.access_site);
                imgbtn.setImageBitmap(btnImage);
                imgbtn.setScaleType(ImageView.ScaleType.CENTER);

                imgbtn.setOnClickListener(this);

                LinearLayout btnLayout = new LinearLayout(getApplicationContext());
                btnLayout.addView(imgbtn, new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT));
                btnLayout.setGravity(Gravity.CENTER);
                btnLayout.setPadding(0, 4, 0, 0);

                LinearLayout baseLayout = new LinearLayout(getApplicationContext());
                baseLayout.setOrientation(LinearLayout.VERTICAL);
                baseLayout.setBackgroundResource(R.drawable.bk);

                baseLayout.addView(imgLayout);
                baseLayout.addView(playLayout);
                baseLayout.addView(volLayout);
                baseLayout.addView(btnLayout);

                // The layout is shown before the file is written and played, so a later failure
                // still leaves the screen in place.
                setContentView(baseLayout);

                // Online data is saved under its own file name, even when it was decoded from
                // Speex.
                saveBuf(decodeResultData.getFileName(), dataBuf);

                player = new MediaPlayer();

                dst = getFileStreamPath(decodeResultData.getFileName()).getPath();
                FileInputStream fis = new FileInputStream(dst);

                // The player reads the saved file through its descriptor; prepare() blocks until
                // the player is ready, then start() begins playback at once.
                player.setDataSource(fis.getFD());
                fis.close();

                player.prepare();
                player.start();

                nowPlaying = true;

            } catch (Exception e) {

                // Any failure is only logged; if it came before the player was built, player stays
                // null and onCreate returns below.
                e.printStackTrace();
            }
        }
        else {

            try {

                String dataName = decodeResultData.getFileName();

                // Offline Speex data is saved under a .wav name because the file will hold the
                // decoded bytes.
                if (-1 != dataName.indexOf(".spx")) {

                    dataName = decodeResultData.getFileName()
                            .replaceAll(".spx", ".wav");
                }

                byte[] dataBuf = null;

                if ("spx".equals(ext)) {

                    dataBuf = JSpeexDec.decode(decodeResultData.getDecodeData());
                } else {

                    dataBuf = decodeResultData.getDecodeData();
                }

                // With no data neither layout nor player is made, so onCreate returns below
                // without setting listeners.
                if (null == dataBuf) {
                    System.out.println("data null!!");
                } else {

                    commonPartsMake();

                    LinearLayout baseLayout = new LinearLayout(getApplicationContext());
                    baseLayout.setOrientation(LinearLayout.VERTICAL);
                    baseLayout.setBackgroundResource(R.drawable.bk);

                    baseLayout.addView(imgLayout);
                    baseLayout.addView(playLayout);
                    baseLayout.addView(volLayout);

                    setContentView(baseLayout);

                    saveBuf(dataName, dataBuf);

                    player = new MediaPlayer();

                    dst = getFileStreamPath(dataName).getPath();
                    FileInputStream fis = new FileInputStream(dst);

                    player.setDataSource(fis.getFD());
                    fis.close();

                    player.prepare();

                    player.start();

                    nowPlaying = true;
                }
            } catch (Exception e) {

                e.printStackTrace();
            }
        }

        // プレイヤーが作成されなかった場合はリスナーを設定しない
        if (player == null) {
            return;
        }

        // 再生完了のリスナー
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

            // Shows the music_stop picture and clears nowPlaying, so the next press of the play
            // button starts playback again.
            public void onCompletion(MediaPlayer mp) {

                Log.v("useMediaPlayer", "onCompletion");

                Bitmap pbMode = BitmapFactory.decodeResource(getResources(), R.drawable.music_stop);
                PlayMode.setImageBitmap(pbMode);

                nowPlaying = false;

            }

        });

        // Every error case resets the player and sets playerReset, so onClick loads dst again
        // before starting and onDestroy skips stop().
        player.setOnErrorListener(new MediaPlayer.OnErrorListener() {

            public boolean onError(MediaPlayer mp, int what, int extra) {
                switch (what) {
                case MediaPlayer.MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK:
                    Log.v("useMeidaPlayer", "ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK");
                    mp.reset();
                    break;
                case MediaPlayer.MEDIA_ERROR_SERVER_DIED:
                    Log.v("useMeidaPlayer", "ERROR_SERVER_DIED");
                    mp.reset();
                    break;
                case MediaPlayer.MEDIA_ERROR_UNKNOWN:
                    Log.v("useMeidaPlayer", "ERROR_UNKNOWN");
                    mp.reset();
                    break;
                default:
                    mp.reset();
                    break;

                }
                playerReset = true;
                // Returning false makes MediaPlayer also call the completion listener, which
                // switches the button picture and clears nowPlaying.
                return false;
            }

        });

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // player stays null when onCreate returned before creating it. A player that the error
        // listener has reset cannot be stopped.
        if (player != null) {
            if (!playerReset) player.stop();
            player.release();
        }
    }

    /**
     * Handles the link button and the play button; the play button does nothing when no player was
     * created.
     */
    public void onClick(View v) {
        if (v == imgbtn) {
            // An empty mUrl, as with offline data, opens nothing.
            if (!"".equals(mUrl)) {
                Intent i = new Intent("android.intent.action.VIEW", Uri
                        .parse(mUrl));
                startActivity(i);
            }
        } else if (v == PlayMode && player != null) {
            if (!nowPlaying) {
            	Bitmap pbMode = BitmapFactory.decodeResource(getResources(), R.drawable.music_play);
                PlayMode.setImageBitmap(pbMode);

                // After an error the player is given its file again.
                if (playerReset) {
                    try {
                        player.reset();
                        player.setDataSource(dst);
                        player.prepare();
                        playerReset = false;
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                // Seeking to 0 means every start plays from the beginning, not from where playback
                // was paused.
                player.seekTo(0);
                player.start();
                nowPlaying = true;
            } else {
                
                Bitmap pbMode = BitmapFactory.decodeResource(getResources(), R.drawable.music_stop);
                PlayMode.setImageBitmap(pbMode);
                
                // Pausing keeps the loaded file, so a later start needs no reload unless an error
                // reset the player meanwhile.
                player.pause();
                nowPlaying = false;
            }
        }
    }

    @Override
    public boolean onKeyDown(int keycode, KeyEvent event){
        // flag stays true for the two volume keys, so the event counts as handled and the system
        // does not change the volume itself; other keys get the default handling.
        boolean flag = true;
        switch (keycode) {
            case KeyEvent.KEYCODE_VOLUME_UP:
                Log.d(TAG, "KEYCODE_VOLUME_UP");
                // Moves only in whole steps inside 0..AudMaxVol; with maximum 15 and step 3, a
                // volume of 15 stays 15 on volume up.
                if (AudVol+Audstp<=AudMaxVol) {
            	    AudVol+=Audstp;
                    AudMng.setStreamVolume(AudioManager.STREAM_MUSIC, AudVol, 0);
                    // There is no volume picture when onCreate built no layout.
                    if (PlayVol != null) {
                        AudioVolumeImage();
                        PlayVol.setImageBitmap(VolBmp);
                    }
        	    }
                break;
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                Log.d(TAG, "KEYCODE_VOLUME_DOWN");
                // With step 3, a volume of 3 drops to 0, and a volume of 0 stays 0.
                if (AudVol-Audstp>=0) {
                    AudVol-=Audstp;
                    AudMng.setStreamVolume(AudioManager.STREAM_MUSIC, AudVol, 0);
                    if (PlayVol != null) {
                        AudioVolumeImage();
                        PlayVol.setImageBitmap(VolBmp);
                    }
                }
                break;
            default :
                flag = super.onKeyDown(keycode, event);
                break;
        }
        return flag;
    }
    
}
