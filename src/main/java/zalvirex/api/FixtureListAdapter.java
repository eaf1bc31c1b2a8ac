/*
 * Binds a list of Fixture objects to RecyclerView rows, inflating one row layout per holder and
 * filling its views from the item at each position. Items whose kind is "g" render as games: date
 * and time, the opponent with H or A, and either an upcoming-game note or a score with result and
 * prediction letters. A tick appears when the result and prediction match. Any other kind reuses
 * the date, home/away and prediction views for title, dateTime and prediction text. Night mode,
 * read from AppConfig at bind time, overrides text colours last.
 */
package zalvirex.api;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

public class FixtureListAdapter extends RecyclerView.Adapter<FixtureListAdapter.FixtureViewHolder> {
    /**
     * These three colours are shared by the result and prediction letters, one each for W, D and
     * L.
     */
    int lossColor = Color.RED;
   int winColor = 0xff578511;
   int drawColor = 0xfff26522;
    @Override
    public void onBindViewHolder(FixtureViewHolder holder, int position) {
        bindFixtureRow(holder, position);
    }


    @Override
    public FixtureViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return inflateViewHolder(parent, viewType);
    }

    /**
     * Holds the caller's list directly, and every bind and count reads from it.
     */
    List<Fixture> items;

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
    }

    FixtureListAdapter(List<Fixture> items) {
        this.items = items;
    }

    public static class FixtureViewHolder extends RecyclerView.ViewHolder {
        Context context;
        TextView dateText;
        TextView secondTeamText;
        TextView homeAwayText;
        TextView versusText;
        TextView scoreText;
        TextView resultText;
        TextView gameTypeText;
        TextView predictionText;
        ImageView tickIcon;



        /**
         * Each child view is looked up once per holder, so binding only sets values. findViewById
         * returns null for any id the row layout lacks.
         */
        FixtureViewHolder(View itemView) {
            super(itemView);
            this.context = itemView.getContext();

            this.dateText = (TextView) itemView.findViewById(R.id.fixdate);
            this.secondTeamText = (TextView) itemView.findViewById(R.id.fixt2);

            this.scoreText = (TextView) itemView.findViewById(R.id.fixscore);
            this.gameTypeText = (TextView) itemView.findViewById(R.id.fixgtype);
            this.resultText = (TextView) itemView.findViewById(R.id.fixres);
            this.homeAwayText = (TextView) itemView.findViewById(R.id.fixha);
            this.versusText = (TextView) itemView.findViewById(R.id.fixvs);
            this.predictionText= (TextView) itemView.findViewById(R.id.fixpre);
            this.tickIcon =(ImageView) itemView.findViewById(R.id.tickview);



        }
    }

    public FixtureViewHolder inflateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because the RecyclerView adds the row itself; passing parent still
        // lets the layout's size parameters apply.
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.predictorlistitem, parent, false);
        return new FixtureViewHolder(v);
    }

    /**
     * Holders are recycled, so any view this method does not set keeps whatever an earlier row put
     * there.
     */
    public void bindFixtureRow(FixtureViewHolder pvh, int i) {

        if (items.get(i).kind.equals("g")) {
            // dateTime holds two parts separated by "|"; the bracket form makes the pipe a literal
            // rather than regex alternation.
            String[] temp=items.get(i).dateTime.split("[|]");
             // A string with no "|" still yields one element, so temp[1] is read only when
             // both parts are present.
             if(temp.length>1){

                 // Example: dateTime "A|B" shows A and B on two lines and clears the game-type
                 // text, which the later "vs" check may fill again.
                 if(items.get(i).score.equals("vs")) {
                     pvh.dateText.setText(temp[0] + "\n" + temp[1]);
                     pvh.gameTypeText.setText("");
                 }
                 else {
                     pvh.dateText.setText(temp[0] + "\n" + temp[1]);
                     pvh.gameTypeText.setText("");
                 }


             }
             else {
                 pvh.dateText.setText(temp[0]);
             }
            // homeFirst "1" shows the home team with "H"; any other value shows the away team with
            // "A".
            if (items.get(i).homeFirst.equals("1")) {
                pvh.secondTeamText.setText(items.get(i).homeTeam);
                pvh.homeAwayText.setText("H");

            } else {
                pvh.secondTeamText.setText(items.get(i).awayTeam);
                pvh.homeAwayText.setText("A");

            }

            // Score "vs" marks a game with no score yet. The score and result views are hidden,
            // and the game-type view shows extraText in gray, indented by two spaces.
            if(items.get(i).score.equals("vs")){
                pvh.scoreText.setText("");
                pvh.scoreText.setVisibility(View.GONE);
                pvh.resultText.setVisibility(View.GONE);
                pvh.gameTypeText.setText("  " + items.get(i).extraText);
                pvh.gameTypeText.setTextColor(Color.GRAY);
            }
            else{
                // If AppUtils.applyBoldTags or the colour setting throws, the catch shows the raw
                // score string; the views were already made visible.
                try{
                    pvh.resultText.setVisibility(View.VISIBLE);
                pvh.scoreText.setVisibility(View.VISIBLE);
                pvh.scoreText.setText(AppUtils.applyBoldTags(items.get(i).score));
                    pvh.scoreText.setTextColor(AppConfig.primaryColor);
                    }
                catch(Exception e){
                    pvh.scoreText.setText(items.get(i).score);
                }


            }
            // An unplayed game clears both letters and hides the tick. A played one maps "w", "d"
            // and "l" to W, D and L in their colours, once for the result and once for the
            // prediction.
            if(items.get(i).score.equals("vs")){
                pvh.resultText.setText("");
                pvh.predictionText.setText("");
                pvh.tickIcon.setVisibility(View.GONE);
            }
            else{


                if(items.get(i).userResult.equals("w")){
                    pvh.resultText.setText("W");
                    pvh.resultText.setTextColor(winColor);

                }
                if(items.get(i).userResult.equals("d")){
                    pvh.resultText.setText("D");
                    pvh.resultText.setTextColor(drawColor);

                }
                if(items.get(i).userResult.equals("l")){
                    pvh.resultText.setText("L");
                    pvh.resultText.setTextColor(lossColor);

                }
                if(items.get(i).yourPrediction.equals("w")){
                    pvh.predictionText.setText("W");
                    pvh.predictionText.setTextColor(winColor);

                }
                if(items.get(i).yourPrediction.equals("d")){
                    pvh.predictionText.setText("D");
                    pvh.predictionText.setTextColor(drawColor);

                }
                if(items.get(i).yourPrediction.equals("l")){
                    pvh.predictionText.setText("L");
                    pvh.predictionText.setTextColor(lossColor);

                }
                // The tick shows when the prediction and result strings are equal, for example
                // both "d". Otherwise it is hidden and its image cleared with resource id 0.
                if(items.get(i).yourPrediction.equals(items.get(i).userResult) ){
pvh.tickIcon.setVisibility(View.VISIBLE);
                    pvh.tickIcon.setImageResource(R.drawable.ic_done_grey600_18dp);


                }
                else{
                    pvh.tickIcon.setVisibility(View.GONE);
                    pvh.tickIcon.setImageResource(0);

                }

            }
            pvh.versusText.setText("vs");
        }
        else {

            pvh.secondTeamText.setText("");
            pvh.tickIcon.setVisibility(View.GONE);
            pvh.resultText.setText("");
            pvh.versusText.setText("");
            pvh.gameTypeText.setText("");
            pvh.scoreText.setText("");
            pvh.dateText.setText(items.get(i).title);
            pvh.homeAwayText.setText(items.get(i).dateTime);
            pvh.predictionText.setText(items.get(i).yourPrediction);
                pvh.dateText.setTextColor(Color.DKGRAY);
                pvh.homeAwayText.setTextColor(Color.DKGRAY);
                pvh.predictionText.setTextColor(Color.DKGRAY);



        }

        // Runs after both branches, so night-mode colours replace the ones just set, such as the
        // primary colour on the score. Only position 0 also recolours the prediction text.
        if(AppConfig.nightMode) {
            pvh.dateText.setTextColor(Color.LTGRAY);
            pvh.gameTypeText.setTextColor(Color.LTGRAY);
            pvh.scoreText.setTextColor(Color.WHITE);
            pvh.secondTeamText.setTextColor(Color.WHITE);
           pvh.homeAwayText.setTextColor(Color.LTGRAY);
            if(i==0){
               pvh.predictionText.setTextColor(Color.LTGRAY);
            }

        }

    }

    @Override
    public int getItemCount() {
        return items.size();
    }
}
