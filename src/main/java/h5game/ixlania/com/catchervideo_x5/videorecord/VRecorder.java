package h5game.ixlania.com.catchervideo_x5.videorecord;

/**
 * Only VideoScriptFunction's field names this type; recording itself runs in the video views.
 */
public class VRecorder {
}
