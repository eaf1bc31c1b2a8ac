package zalvirex.api;

/**
 * Plain data row of the statistics screen (StatisticsFragment), one per entry of the stats JSON:
 * a header spinner or a chart whose values go to ChartsLayout as they are.
 */
public class StatsSection {

    public String type;
    public String title;
    public String length;
    public String plots1;
    public String plots2;
    public String plots3;
    // "dates": the dot-separated header options, or the chart labels.
    public String seasons;
    public String extra;
    public String names;
    public String colors;

    public StatsSection(String type, String title, String length, String plots1, String plots2, String plots3, String seasons, String extra, String names, String colors) {
        this.type = type;
        this.title = title;
        this.length = length;
        this.plots1 = plots1;
        this.plots2 = plots2;
        this.plots3 = plots3;
        this.seasons = seasons;
        this.extra = extra;
        this.names = names;
        this.colors = colors;
    }
}
