/*
 * A day's programmes; the list starts out empty rather than null.
 */
package app.schedule;

import java.util.ArrayList;
import java.util.List;

public class ProgramSchedule {
    public String date;
    public List<ProgramInfo> programs = new ArrayList<ProgramInfo>();
}
