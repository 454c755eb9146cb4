/*
 * Provides playback display helpers: a shared audio channel id string, a progress percentage and a
 * clock-style time string, the last two computed from millisecond values.
 */
package net.veltedor.radio;

public class PlaybackUtils {

    public static String audioChannelId = "netVeltedorRadioAudioChannelId";

    public int progressPercent(long currentDuration, long totalDuration){
        // Convert milliseconds to seconds
        long currentSeconds = (int) (currentDuration / 1000);
        long totalSeconds = (int) (totalDuration / 1000);
        // Whole seconds are compared, so 30,500 of 61,000 ms gives 30/61, which becomes 49. A
        // total under 1000 ms gives 0 seconds: 0/0 yields NaN and intValue 0, while a nonzero
        // current yields Infinity and Integer.MAX_VALUE.
        Double progress = ((double)currentSeconds / totalSeconds) * 100;
        return progress.intValue();
    }

    public String formatTime(long milliseconds){
        String finalTimerString = "";
        String secondsString = "";

        // Convert total duration into time
        int hours = (int)( milliseconds / (1000*60*60));
        // For 3,725,000 ms the hours are 1, and the remainder of 125,000 gives minutes 2 and
        // seconds 5, so the result is "1:2:05". For 65,000 ms the result is "1:05".
        int minutes = (int)(milliseconds % (1000*60*60)) / (1000*60);
        int seconds = (int) ( (milliseconds % (1000*60*60)) % (1000*60) / 1000);

        // Add hours if there
        if(hours > 0){
            finalTimerString = hours + ":";
        }

        // Prepending 0 to seconds if it is one digit
        if(seconds < 10){
            secondsString = "0" + seconds;
        }else{
            secondsString = "" + seconds;
        }

        finalTimerString = finalTimerString + minutes + ":" + secondsString;

        return finalTimerString;
    }
}
