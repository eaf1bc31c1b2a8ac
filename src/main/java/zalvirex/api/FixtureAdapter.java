/*
 * Shows a list of Fixture records in a RecyclerView, one inflated row per item. onCreateViewHolder
 * and onBindViewHolder hand off to createFixtureHolder and bindFixture. The holder caches the six
 * text views that bindFixture fills from each fixture's dateTime, score, side, result and extra
 * text. Colours come from AppConfig's primary colour and night mode.
 */
package zalvirex.api;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.List;

public class FixtureAdapter extends RecyclerView.Adapter<FixtureAdapter.FixtureViewHolder>{
    /**
     * The list passed in, held by reference and read directly by getItemCount and bindFixture.
     */
    List<Fixture> fixtures;
    /**
     * Text colours for the W, L and D result letters.
     */
    int winColor = 0xff578511;
    int lossColor = 0xffFF0000;
    int drawColor = 0xfff26522;

    @Override
    public void onBindViewHolder(FixtureViewHolder fixtureViewHolder, int i)
    {
        bindFixture(fixtureViewHolder, i);
    }

    @Override
    public FixtureViewHolder onCreateViewHolder(ViewGroup viewGroup, int i)
    {
        return createFixtureHolder(viewGroup, i);
    }

    FixtureAdapter(List<Fixture> fixtures){

        this.fixtures = fixtures;
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView){
        super.onAttachedToRecyclerView(recyclerView);

    }

    /**
     * Looks up each text view once per inflated row, so rebinding needs no findViewById.
     */
    public static class FixtureViewHolder extends RecyclerView.ViewHolder {
        Context context;
        TextView dateView;
        TextView opponentView;
        TextView scoreView;
        TextView typeView;
        TextView resultView;
        TextView homeAwayView;

        FixtureViewHolder(View itemView) {
            super(itemView);
            context = itemView.getContext();
            // These ids must exist in fixturelistitem, or the fields stay null and binding fails.
            dateView = (TextView) itemView.findViewById(R.id.fixdate);
            opponentView = (TextView) itemView.findViewById(R.id.fixt2);
            scoreView = (TextView) itemView.findViewById(R.id.fixscore);
            typeView = (TextView) itemView.findViewById(R.id.fixgtype);
            resultView = (TextView) itemView.findViewById(R.id.fixres);
            homeAwayView = (TextView) itemView.findViewById(R.id.fixha);

        }


    }

    /**
     * Inflates with the parent for layout params but without attaching, since RecyclerView
     * attaches rows itself.
     */
    public FixtureViewHolder createFixtureHolder(ViewGroup viewGroup, int position) {
        View view = null;
            view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.fixturelistitem, viewGroup, false);
        FixtureViewHolder fixtureViewHolder = new FixtureViewHolder(view);

        return fixtureViewHolder;

    }

    /**
     * dateTime holds "date|second part", split on the literal pipe. A value without a pipe sets
     * no date or type text.
     */
    public void bindFixture(FixtureViewHolder fixtureViewHolder, int i){
        // Example: dateTime "X|Cup" with a real score shows X as the date and Cup as the type;
        // with score "vs" the date view shows X over Cup and the type is later set from extraText.
        String tms = fixtures.get(i).dateTime;
        String[] aTms = tms.split("[|]");
        if(aTms.length > 1){

            // Spaces are stripped before the check, so " {nil} " also counts and the date reads
            // TBA.
            if(aTms[0].replace(" ", "").equals("{nil}")){
                // Score "vs" marks an unplayed fixture, and the second part goes under the date.
                // Otherwise the score is shown and the second part is the game type.
                if(fixtures.get(i).score.equals("vs")){
                    fixtureViewHolder.dateView.setText("TBA"+"\n"+aTms[1]);
                    fixtureViewHolder.typeView.setText("");
                }else{
                    fixtureViewHolder.dateView.setText("TBA");
                    fixtureViewHolder.typeView.setText(aTms[1]);
                }

            }else{
                if(fixtures.get(i).score.equals("vs")){
                    fixtureViewHolder.dateView.setText(aTms[0]+"\n"+aTms[1]);
                    fixtureViewHolder.typeView.setText("");
                }else{
                    fixtureViewHolder.dateView.setText(aTms[0]);
                    fixtureViewHolder.typeView.setText(aTms[1]);
                }
            }
        }
        // homeFirst "1" shows the home opponent name with H; anything else shows the away name with
        // A.
        if(fixtures.get(i).homeFirst.equals("1")){
            fixtureViewHolder.opponentView.setText(fixtures.get(i).homeTeam);
            fixtureViewHolder.homeAwayView.setText("H");
        }else{
            fixtureViewHolder.opponentView.setText(fixtures.get(i).awayTeam);
            fixtureViewHolder.homeAwayView.setText("A");
        }

        // For an unplayed fixture the score and result views are hidden, and the type line is
        // replaced by extraText after two spaces, overwriting the empty text set above.
        if(fixtures.get(i).score.equals("vs")){
            fixtureViewHolder.scoreView.setText("");
            fixtureViewHolder.scoreView.setVisibility(View.GONE);
            fixtureViewHolder.resultView.setVisibility(View.GONE);
            fixtureViewHolder.typeView.setText("  "+fixtures.get(i).extraText);
            fixtureViewHolder.typeView.setTextColor(0xff888888);
        }else {
            // Visibility is restored first because a recycled holder may have been hidden by an
            // unplayed row; any exception while formatting leaves the plain score text.
            try {
                fixtureViewHolder.resultView.setVisibility(View.VISIBLE);
                fixtureViewHolder.scoreView.setVisibility(View.VISIBLE);
                fixtureViewHolder.scoreView.setText(AppUtils.applyBoldTags(fixtures.get(i).score));
                fixtureViewHolder.scoreView.setTextColor(AppConfig.primaryColor);
            }catch (Exception e){
                fixtureViewHolder.scoreView.setText(fixtures.get(i).score);
            }
        }
        if(fixtures.get(i).score.equals("vs")){
            fixtureViewHolder.resultView.setText("");
        }else {

            // Only w, d and l set a letter; any other value keeps the text and colour the recycled
            // holder last had.
            if (fixtures.get(i).userResult.equals("w")) {
                fixtureViewHolder.resultView.setText("W");
                fixtureViewHolder.resultView.setTextColor(winColor);
            }
            if (fixtures.get(i).userResult.equals("d")) {
                fixtureViewHolder.resultView.setText("D");
                fixtureViewHolder.resultView.setTextColor(drawColor);
            }
            if (fixtures.get(i).userResult.equals("l")) {
                fixtureViewHolder.resultView.setText("L");
                fixtureViewHolder.resultView.setTextColor(lossColor);
            }
        }

        // Night mode runs last, so its colours override the type and score colours set above.
        if(AppConfig.nightMode){
            fixtureViewHolder.dateView.setTextColor(0xffcccccc);
            fixtureViewHolder.typeView.setTextColor(0xffcccccc);
            fixtureViewHolder.scoreView.setTextColor(0xffffffff);
            fixtureViewHolder.opponentView.setTextColor(0xffffffff);
            fixtureViewHolder.homeAwayView.setTextColor(0xffcccccc);
        }

    }


    @Override
    public int getItemCount()
    {
        return fixtures.size();
    }

}
