/*
 * Wraps a Mobile Media API Player for one audio resource. The constructor creates, realizes and
 * prefetches it, sets a loop count of one or infinite, and sets the volume to 30. Any failure in
 * the constructor is swallowed, so `player` and `vc` may be null afterwards; the control methods
 * check for that before acting.
 */
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

public final class SoundPlayer
  implements PlayerListener
{
  
  private VolumeControl vc;
public Player player;
  /**
* 加载音乐
*/
public SoundPlayer(String sound_file_name, String sound_file_type , boolean isLoop  ){
try
{
   player = Manager.createPlayer(getClass().getResourceAsStream(sound_file_name), sound_file_type);
    //读取音频数据
    player.realize(); 
    //实现播放器，对流数据进行处理
    player.prefetch();
    //设置音乐播放次数 为-1时表示循环播放
    if ( isLoop)
    {
        // A loop count of -1 repeats playback until stopped.
        player.setLoopCount(-1);
    }
    else
    {
        player.setLoopCount(1);
    }
    // getControl returns null when volume control is unsupported; setVolume checks for that.
    vc = (VolumeControl)player.getControl("VolumeControl");
    setVolume(30);
}
catch (Exception exception)
{
}
}

  
  /**
   * 设置音量0-100
   * 
   * @param level
   */
  public final void setVolume(int level)
  {
    if (vc != null)
    {
      vc.setLevel(level);
    }
  }
  
  /**
   * 开始播放
   */
  public final void start()
  {
    // `player` stays null when createPlayer failed in the constructor.
    if(null == player) return;
    try {
      player.start();
    }catch ( Exception t)
    {
      t.printStackTrace();
      System.out.println("声音Start错误");
    }
  }
  
  /**
   * 暂停播放
   */
  public final void stop()
  {
    if(null == player) return;
    try
    {
      player.stop();
    }
    catch (Exception localException)
    {
    }
  }
  
  /**
   * 释放声音资源,在当前实例不再使用的时候，回收资源给系统使用。
   */
  public final void release()
  {
    if(null == player) return;
    try
    {
      // Stops playback only if it is running, then deallocates before closing.
      if (player.getState() == Player.STARTED) {
        player.stop();
      }
      player.deallocate();
      player.close();
    }
    catch (Exception localException) {}
  }
  
  public final void playerUpdate(Player player, String event, Object eventData)
  {
    // Compares the event by reference to the interface constant.
    if (event == VOLUME_CHANGED) {
      System.out.println("Volume Changed : " + vc.getLevel());
    }
  }
  
}
