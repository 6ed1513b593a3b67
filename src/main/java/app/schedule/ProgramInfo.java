/*
 * One programme in a schedule; prepare must run after startTime is set to fill time and minutes.
 */
package app.schedule;

public class ProgramInfo {
    public String programName;
    public String startTime;
    public String endTime;
    /** The time shown in the lists. */
    public String time;
    /** Minutes since midnight of startTime ("HH:mm"). */
    public int minutes;
    public int alarmId;

    public void prepare() {
        time = startTime;
        try {
            String[] parts = startTime.split(":");
            // "20:45" gives 20 * 60 + 45 = 1245. A null startTime, a missing colon or a non-number
            // leaves minutes at 0.
            minutes = Integer.parseInt(parts[0].trim()) * 60 + Integer.parseInt(parts[1].trim());
        } catch (Exception e) {
            minutes = 0;
        }
    }
}
