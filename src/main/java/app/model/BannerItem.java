/*
 * One guide group, as ScheduleLoader receives it from the schedule document.
 */
package app.model;

public class BannerItem {
    public String id;
    public String name;
    public String vtId;
    public String hpId;
}
