/*
 * Renders an interactive football lineup on an Android view: a field bitmap with eleven slots,
 * plus an optional downloaded sponsor banner. Each slot is drawn either as an empty ring with a
 * plus sign or as a shirt with its number and name. Layout runs in a fixed order: init loads
 * bitmaps and creates the slots, onSizeChanged fits the field to the view and derives all sizes,
 * and setFormation then places every slot from a table of field-bitmap pixel offsets divided by
 * imageScale. Touch handling reports taps to a listener, lets a slot be dragged, empties a slot
 * dropped on the bin, and after a move asks for a custom formation name. captureToFile redraws the
 * same lineup on a fixed 800×765 canvas and writes a PNG. Two AsyncTasks fetch the sponsor ad
 * description and then its image, set sponsorBitmap and repaint.
 */
package zalvirex.api;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.text.method.DigitsKeyListener;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;


public class LineupView extends View {

    /**
     * Kept from init and used later to open the sponsor link, show toasts, build the formation
     * dialog and reach the input method service.
     */
    Context				context;
	/**
	 * One Paint is shared by onDraw and captureToFile. Each drawing step therefore sets its own
	 * style, color and text size before it draws. captureToFile switches the typeface back to
	 * normal at its end so that the italic face does not leak into the next onDraw.
	 */
	private final Paint	paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * fieldRect is set by onSizeChanged and is the reference for every slot position, the bin and
     * the sponsor banner. playerRect is rebuilt for each filled slot on every draw.
     */
    RectF				fieldRect,
						playerRect;
    /**
     * These are decoded once in init. In the goalkeeper-shirt branches where enableAdFeatureCi is
     * off, goalkeeperShirtBitmap points to the same Bitmap object as shirtBitmap.
     */
    Bitmap				fieldBitmap,
						shirtBitmap,
						goalkeeperShirtBitmap,
						binIconBitmap;
    /**
     * playerWidth and playerHeight start at 36 and are multiplied by density in init.
     * onSizeChanged then replaces them with fieldRect width / 8.6, so the starting values matter
     * only before the first layout. fieldTop is the y of the field's top edge in view pixels.
     */
    int					fieldWidth,
						fieldHeight,
						playerWidth = 36,
						playerHeight = 36,
						fieldTop,
						shirtTextColor;
    /**
     * Stays 8 until onSizeChanged sets it to playerHeight / 3 minus 4 * density. For example,
     * playerHeight 109 at density 2 gives 36 - 8 = 28.
     */
    int					textSize = 8;
    /**
     * fieldCenterX is half the field width measured from the field's left edge, so setFormation
     * adds fieldRect.left to it. fieldCenterY is already an absolute view coordinate.
     */
    int					fieldCenterX,
						fieldCenterY;
    /**
     * Scaled by density in init, then overwritten in onSizeChanged with one eleventh of the field
     * width.
     */
    int					binWidth = 24,
						binHeight = 24;
    /**
     * Placed under the field's bottom-right corner by onSizeChanged. onDraw draws the bin icon
     * into it, and ACTION_UP tests the dropped slot against it.
     */
    Rect				binRect;
    /**
     * Cleared at the start of every onDraw and set as soon as a filled slot is drawn. It gates the
     * drag hint and the bin icon, so both vanish once the last player is removed.
     */
    boolean				hasPlacedPlayers;
    /**
     * Time of the last ACTION_DOWN. It is compared against 300 ms to tell a tap from a drag, both
     * in ACTION_MOVE and in ACTION_UP.
     */
    private long		touchDownTime;
    /**
     * Centre of the grabbed slot at ACTION_DOWN. A slot dropped on the bin is moved back here.
     */
    int					dragStartX,
						dragStartY;
    /**
     * touchDownPoint and touchPoint are the finger positions at down and up. Their distance
     * decides whether a drag counts as a move that asks for a formation name.
     */
    Point				touchDownPoint;
    Point				touchPoint;
    /**
     * The field bitmap's pixel width, recorded in init.
     */
    int					fieldBitmapWidth;

    /**
     * Filled with exactly eleven slots by init. setFormation addresses them by index 0 to 10, and
     * index 0 is always drawn with the goalkeeper shirt and placed in goal.
     */
    ArrayList<LineupSlot>	players = null;

    /**
     * A per-team vertical nudge in pixels, added to the shirt-number baseline. It is not
     * multiplied by density or by the capture scale.
     */
    int					textVerticalOffset = 0;

    /**
     * nameTextColor is the offset shadow under each white name. ringColor outlines empty slots,
     * and plusColor fills their plus sign.
     */
    int					nameTextColor = 0xFF007A3A;
    int					ringColor = 0x80ffffff;
    int					plusColor = 0xCCffffff;
    int					gradientColor = 0xFFF2F2F2;

    /**
     * Set on ACTION_DOWN when the finger lands on a slot, whether filled or empty. Cleared on
     * ACTION_UP and ACTION_CANCEL; -1 means no slot is held.
     */
    LineupSlot			draggedPlayer = null;
    int					draggedIndex = -1;

    /**
     * density converts layout constants such as the 40-unit name threshold and shadow offsets to
     * pixels. scaledDensity sizes text in captureToFile.
     */
    float				density;
    float				scaledDensity;
    /**
     * Stays null until BackgroundImageTask delivers an image. Once it is non-null, onDraw draws
     * the banner and ACTION_DOWN hit-tests sponsorRect.
     */
    Bitmap				sponsorBitmap = null;
    Rect				sponsorRect;
    /**
     * Set to 1 after the first impression request so that a later image load does not send
     * another.
     */
    int					impressionSent = 0;
    /**
     * Set from the ad's url2. While it is empty, a tap on the banner does nothing.
     */
    String				sponsorClickUrl = "";
    /**
     * scaleX and scaleY multiply only the right and bottom edges of fieldRect. At 1 they leave the
     * field at its fitted size.
     */
    float				scaleX = 1f;
    float				scaleY = 1f;
    /**
     * Halved in the landscape branch of onSizeChanged when positive.
     */
    int					offsetX = 0;
	/**
	 * Field-bitmap pixels per view pixel. Every formation offset is divided by it, so positions
	 * stay on the same spot of the drawn field at any view size. For example, a 1000-pixel-wide
	 * bitmap shown 940 pixels wide gives about 1.0638, and an offset of 142 becomes 133.
	 */
	float				imageScale = 1f;
	/**
	 * Multiplied by density in init, for example 120 at density 2. It is the total horizontal
	 * margin left around a landscape field, and captureToFile also uses it to derive its scale.
	 */
	float				sidePadding = 60f;
	/**
	 * Drawn as the label on the field. setFormation recognises a fixed set of names; a name
	 * accepted from the dialog is only a label and moves no slot.
	 */
	String 				formation = "4-4-2";
	/**
	 * Becomes true once a custom name is accepted in the dialog. While it is true, further moves
	 * do not reopen the dialog. setFormation and resetFormation clear it.
	 */
	boolean				formationCustomized;

    /**
     * Taken from the ad's optional "insave" field. Only "yes" lets captureToFile put the banner
     * into the saved image.
     */
    String				showSponsorSetting = "yes";
    /**
     * All three constructors share init, so a view inflated from XML and one built in code start
     * in the same state.
     */
    public LineupView(Context context) {
        super(context);
        init(context); 
    }
    public LineupView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }
    public LineupView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }
    /**
     * Radius of the empty-slot ring. It is set from density in init and from playerHeight in
     * onSizeChanged.
     */
    private float playerRadius = 144f;
    /**
     * The callback receives the index of the touched slot and the view's own players list, not a
     * copy. Changes the listener makes to a slot, for example through setplayer, show on the next
     * draw.
     */
    public interface OnPlayerTappedListener {
    	public void	onPlayerTapped(int playerIndex, ArrayList<LineupSlot> players);
    }
    /**
     * While this is null, a short tap on a slot is ignored.
     */
    private OnPlayerTappedListener playerTapListener;
    /**
     * Does only the work that does not depend on view size: decoding bitmaps, picking team
     * styling, optionally starting the ad request, scaling the fixed sizes and creating the eleven
     * slots. Size-dependent layout waits for onSizeChanged.
     */
    void init(Context context) {
    	this.context = context;
    	density = getResources().getDisplayMetrics().density;
    	scaledDensity = getResources().getDisplayMetrics().scaledDensity;
    	// The radius belongs to this instance and is later overwritten in onSizeChanged.
    	playerRadius = 16f * density;
        // Focus in touch mode lets the view take focus when touched.
        setFocusable(true);

    	setFocusableInTouchMode(true);

        try { 
        	// The field bitmap drives the whole layout: onSizeChanged reads its width and height
        	// to choose the fit, so this decode must succeed before the first layout.
        	fieldBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.footballfield5);
        	fieldBitmapWidth = fieldBitmap.getWidth();
            // Each team-code branch sets the outfield shirt, the number color and the number's
            // baseline nudge. When enableAdFeatureCi is set, the goalkeeper also gets a separate
            // shirt drawable. The branches are independent ifs compared by exact string, so a code
            // matches at most one of them.
            if (AppConfig.teamCode.equals("osfp")) {
        		shirtBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.shirt_osfp);
        		shirtTextColor = 0xffD00C15;
        		this.textVerticalOffset = -1;
    			if (AppConfig.enableAdFeatureCi == true) 
    				goalkeeperShirtBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.shirt_gk_osfp);
    			else
    				goalkeeperShirtBitmap = shirtBitmap;
            }
            if (AppConfig.teamCode.equals("pao")) {
        		shirtBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.shirt_pao);
        		shirtTextColor = 0xffffffff;
        		this.textVerticalOffset = -4;
    			if (AppConfig.enableAdFeatureCi == true) 
    				goalkeeperShirtBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.shirt_gk_pao);
    			else
    				goalkeeperShirtBitmap = shirtBitmap;
            }
            if (AppConfig.teamCode.equals("paok")) {
        		shirtBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.shirt_paok);
        		shirtTextColor = 0xff000000;
        		this.textVerticalOffset = 0;
    			if (AppConfig.enableAdFeatureCi == true) 
    				goalkeeperShirtBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.shirt_gk_paok);
    			else
    				goalkeeperShirtBitmap = shirtBitmap;
            }
            if (AppConfig.teamCode.equals("aekathens")) {
        		shirtBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.shirt_aekathens);
        		shirtTextColor = 0xff000000;
        		this.textVerticalOffset = 0;
    			if (AppConfig.enableAdFeatureCi == true) 
    				goalkeeperShirtBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.shirt_gk_aekathens);
    			else
    				goalkeeperShirtBitmap = shirtBitmap;
            }
            if (AppConfig.teamCode.equals("apoel")) {
        		shirtBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.shirt_apoel);
        		shirtTextColor = 0xff0C3589;
        		this.textVerticalOffset = -4;
    			if (AppConfig.enableAdFeatureCi == true) 
    				goalkeeperShirtBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.shirt_gk_apoel);
    			else
    				goalkeeperShirtBitmap = shirtBitmap;
            }
            if (AppConfig.teamCode.equals("ael")) {
        		shirtBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.shirt_ael);
        		shirtTextColor = 0xffEBB520;
        		this.textVerticalOffset = -6;
    			if (AppConfig.enableAdFeatureCi == true) 
    				goalkeeperShirtBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.shirt_gk_ael);
    			else
    				goalkeeperShirtBitmap = shirtBitmap;
            }
            if (AppConfig.teamCode.equals("omonoia")) {
        		shirtBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.shirt_omonoia);
        		shirtTextColor = 0xffffffff;
        		this.textVerticalOffset = -4;
    			if (AppConfig.enableAdFeatureCi == true) 
    				goalkeeperShirtBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.shirt_gk_omonoia);
    			else
    				goalkeeperShirtBitmap = shirtBitmap;
            }
            if (AppConfig.teamCode.equals("anorthosis")) {
        		shirtBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.shirt_anorthosis);
        		shirtTextColor = 0xffffffff;
        		this.textVerticalOffset = -4;
    			if (AppConfig.enableAdFeatureCi == true) 
    				goalkeeperShirtBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.shirt_gk_anorthosis);
    			else
    				goalkeeperShirtBitmap = shirtBitmap;
            }
            if (AppConfig.teamCode.equals("apollon")) {
        		shirtBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.shirt_apollon);
        		shirtTextColor = 0xffffffff;
        		this.textVerticalOffset = -4;
    			if (AppConfig.enableAdFeatureCi == true) 
    				goalkeeperShirtBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.shirt_gk_apollon);
    			else
    				goalkeeperShirtBitmap = shirtBitmap;
            }
            if (AppConfig.teamCode.equals("aeklarnaca")) {
        		shirtBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.shirt_aek);
        		shirtTextColor = 0xff206732;
        		this.textVerticalOffset = 0;
    			if (AppConfig.enableAdFeatureCi == true) 
    				goalkeeperShirtBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.shirt_gk_aek);
    			else
    				goalkeeperShirtBitmap = shirtBitmap;
            }
            // White bin icon in night mode and black otherwise, matching the hint text color that
            // onDraw uses next to it.
            if (AppConfig.nightMode)
            	binIconBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.outline_delete_outline_white_24);
            else
            	binIconBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.outline_delete_outline_black_24);


			// The ad request runs on a background thread. Its JSON reaches parseAd on the UI
			// thread, which may start the image download; until then no banner is drawn.
			if (AppConfig.showLedAlerts)
				new AdLoadTask(context).execute(new Void[0]);
        }
        catch (OutOfMemoryError e) { 
        	// On out-of-memory, the field and outfield shirt are dropped. Bitmaps assigned before
        	// the error keep their values, and the steps after the try still run.
        	fieldBitmap = null;
        	shirtBitmap = null;
        }
        // Compound assignment to an int truncates. At density 1.5, 36 becomes 54 and 24 becomes
        // 36.
        playerWidth *= density;
        playerHeight *= density;
        sidePadding *= density;
        binWidth *= density;
        binHeight *= density;
        // Bitmap filtering and dithering smooth the bitmaps when they are scaled into destination
        // rectangles that differ from their pixel size.
        paint.setFilterBitmap(true); 
        paint.setDither(true); 
        // Order matters: setFormation assigns positions by index, and onDraw uses the goalkeeper
        // shirt for index 0.
        players = new ArrayList<LineupSlot>();

        // eleven empty slots
    	players.add(new LineupSlot(50, 50, "", "", "", false, "0"));
        players.add(new LineupSlot(50, 50, "", "", "", false, "0"));
        players.add(new LineupSlot(50, 50, "", "", "", false, "0"));
        players.add(new LineupSlot(50, 50, "", "", "", false, "0"));
        players.add(new LineupSlot(50, 50, "", "", "", false, "0"));
        players.add(new LineupSlot(50, 50, "", "", "", false, "0"));
        players.add(new LineupSlot(50, 50, "", "", "", false, "0"));
        players.add(new LineupSlot(50, 50, "", "", "", false, "0"));
        players.add(new LineupSlot(50, 50, "", "", "", false, "0"));
        players.add(new LineupSlot(50, 50, "", "", "", false, "0"));
        players.add(new LineupSlot(50, 50, "", "", "", false, "0"));
    }
    
    /**
     * Draws in layers: background, sponsor banner, field, the eleven slots, formation label, then
     * the drag hint and bin. It reads fieldRect, binRect and fieldBitmap, so it depends on
     * onSizeChanged having run first.
     */
    @Override protected void onDraw (Canvas canvas) {
        super.onDraw(canvas);

	    // White is painted first. In night mode the card color covers it; otherwise, when
	    // enableAdFeatureCf is on, a vertical gradient runs from gradientColor at the top to white
	    // at the view's bottom.
	    canvas.drawColor(Color.WHITE);
        if (AppConfig.nightMode)
        	canvas.drawColor(AppConfig.cardBackgroundColor);
        else
        if (AppConfig.enableAdFeatureCf) { 
			paint.setShader(new LinearGradient(0, 0, 0, getHeight(), gradientColor, Color.WHITE, Shader.TileMode.CLAMP));
		    canvas.drawPaint(paint);
		    paint.setShader(null);
        }
        // The banner spans the view width minus twice (field left + 170/imageScale), and its
        // height keeps a 40:300 ratio. Example with left 60 and imageScale 1.0638: sponsorWidth =
        // 60 + 159 = 219, mWidth = 1060 - 438 = 622, height = 37 * 622 / 282 = 81. The banner
        // therefore ends exactly at fieldTop.
        if (sponsorBitmap != null) {
            paint.setTextSize(textSize); 
            paint.setColor(0xFFa1a1a1);
            int sponsorWidth = (int)fieldRect.left + ((int)(170/imageScale)); 
            int mWidth = getWidth() - (sponsorWidth + sponsorWidth);
	    	int sponsorHeight = (int)(40/imageScale) * mWidth / (int)(300/imageScale);
	    	int startX = (getWidth() - mWidth) / 2;
	        // The sponsored label's baseline sits half a text size above the banner's top.
	        canvas.drawText(AppConfig.sponsoredLabel, startX, fieldTop - sponsorHeight - (textSize / 2), paint); 

            // Rebuilt on every draw so that the ACTION_DOWN hit test uses the current banner
            // position.
            sponsorRect = new Rect(startX, fieldTop - sponsorHeight, getWidth() - startX, fieldTop - sponsorHeight + sponsorHeight);

            canvas.drawBitmap(sponsorBitmap, null, sponsorRect, paint);
        }

	    // Drawn after the banner and background so that the slots painted next lie on top of the
	    // field.
	    canvas.drawBitmap(fieldBitmap, null, fieldRect, paint);
	    hasPlacedPlayers = false;
	    if (players.size() > 0) {
		    for (int i = 0; i < players.size(); i++) {
		    	// Slot x and y are centres, so the shirt rectangle extends half a player size each
		    	// way. Integer halving drops the odd pixel.
		    	int	halfPlayerWidth = playerWidth / 2;
		    	int	halfPlayerHeight = playerHeight / 2;
		    	if (players.get(i).filled) {
		    		hasPlacedPlayers = true;
		    		// Example: centre (193, 555) with playerWidth 109 gives left 193 - 54 = 139
		    		// and right 109 + 193 - 54 = 248.
		    		playerRect = new RectF(players.get(i).x - halfPlayerWidth, players.get(i).y - halfPlayerHeight, playerWidth + players.get(i).x - halfPlayerWidth, playerHeight + players.get(i).y - halfPlayerHeight);
		    		if (i == 0) canvas.drawBitmap(goalkeeperShirtBitmap, null, playerRect, paint);
			    	else canvas.drawBitmap(shirtBitmap, null, playerRect, paint);
			    	paint.setStyle(Paint.Style.FILL);
			        paint.setColor(0xFFFFFFFF); 
			        paint.setTextSize(textSize); 
			        paint.setColor(shirtTextColor);
			        int numberTextWidth = (int)(paint.measureText( players.get(i).shirtNumber ) / 2); 
			        // The number's baseline is textSize + 2 * density below the slot centre, plus
			        // the team nudge. With textSize 28 and density 2 it lies 32 pixels below the
			        // centre.
			        canvas.drawText( players.get(i).shirtNumber, players.get(i).x - numberTextWidth, players.get(i).y + (textSize + (2*density)) + textVerticalOffset, paint);

			        paint.setColor(0xFFFFFFFF);  
			        // Names wider than 40 * density pixels (80 at density 2), measured at the
			        // current textSize, are broken into words when they have more than one.
			        if (paint.measureText( players.get(i).name ) > 40f * density) {
				        if (players.get(i).nameParts.length > 1) {
				        	// With enableAdFeatureCh on, every word gets its own line, each one
				        	// textSize lower than the previous.
				        	if (AppConfig.enableAdFeatureCh) {
				        		int heightOffset = 0;
				        		for (int j = 0; j < players.get(i).nameParts.length; j++) {
				    		        int textWidth = (int)(paint.measureText( players.get(i).nameParts[j] ) / 2);
						    		paint.setColor(nameTextColor);
					    			// Each text line is drawn twice: first in nameTextColor, then
					    			// in white 1 * density higher. The colored copy shows as a
					    			// shadow under the white one. The first baseline is textSize
					    			// below the shirt's bottom edge.
					    			canvas.drawText( players.get(i).nameParts[j], players.get(i).x - textWidth, players.get(i).y + playerHeight - halfPlayerHeight + textSize + heightOffset - 1*density, paint);
					    			paint.setColor(0xFFFFFFFF);  
				    		        canvas.drawText( players.get(i).nameParts[j], players.get(i).x - textWidth, players.get(i).y + playerHeight - halfPlayerHeight + textSize + heightOffset - 2*density, paint);
					    			heightOffset += textSize;
				        		}
				        	}
				        	else {
				    	        // Without enableAdFeatureCh, only the second word is shown. For
				    	        // "Ann Lee Cole" that is "Lee", and the third word is dropped.
				    	        int textWidth = (int)(paint.measureText( players.get(i).nameParts[1] ) / 2);
					    		paint.setColor(nameTextColor);
				    			canvas.drawText( players.get(i).nameParts[1], players.get(i).x - textWidth, players.get(i).y + playerHeight - halfPlayerHeight + textSize + 0 - 1*density, paint);
				    			paint.setColor(0xFFFFFFFF);  
				    		    canvas.drawText( players.get(i).nameParts[1], players.get(i).x - textWidth, players.get(i).y + playerHeight - halfPlayerHeight + textSize + 0 - 2*density, paint);
				        	}
				        }
				        else {
					        // A single-word name that is too wide is drawn whole, centred under
					        // the shirt.
					        int textWidth = (int)(paint.measureText( players.get(i).name ) / 2);
				    		paint.setColor(nameTextColor);
			    			canvas.drawText( players.get(i).name, players.get(i).x - textWidth, players.get(i).y + playerHeight - halfPlayerHeight + textSize - 1*density, paint);
			    			paint.setColor(0xFFFFFFFF);  
				    		canvas.drawText( players.get(i).name, players.get(i).x - textWidth, players.get(i).y + playerHeight - halfPlayerHeight + textSize - 2*density, paint);
				        }
			        }
			        else {
				        int textWidth = (int)(paint.measureText( players.get(i).name ) / 2);
			    		paint.setColor(nameTextColor); 
			    		canvas.drawText( players.get(i).name, players.get(i).x - textWidth, players.get(i).y + playerHeight - halfPlayerHeight + textSize - 1*density, paint);
			    		paint.setColor(0xFFFFFFFF);  
				        canvas.drawText( players.get(i).name, players.get(i).x - textWidth, players.get(i).y + playerHeight - halfPlayerHeight + textSize - 2*density, paint);
			    		
			        }
		    	}
		    	else {
		    		// An empty slot draws a ring only when enableAdFeatureCg is on. The plus sign
		    		// is always drawn, with a text size 4 * density larger than the names.
		    		paint.setStyle(Paint.Style.STROKE);
		    		paint.setStrokeWidth(0.8f * density);
		    		paint.setColor(ringColor);
		    		paint.setTextSize(textSize + (4f * density));

		    		if (AppConfig.enableAdFeatureCg) canvas.drawCircle(players.get(i).x, players.get(i).y, playerRadius, paint);
		    		paint.setStyle(Paint.Style.FILL);

			        // Centres the plus: shifting left by half its advance width and the baseline
			        // down by half its glyph height puts the glyph's middle on the slot centre,
			        // plus a 1-pixel nudge.
			        int textWidth = (int)(paint.measureText( "+" ) / 2); 
			        Rect textBounds = new Rect(); 
			        paint.getTextBounds("+", 0, 1, textBounds); 
			        int textHeight = textBounds.height() / 2; 
		    		paint.setColor(plusColor);
		    		canvas.drawText("+", players.get(i).x - textWidth, players.get(i).y + textHeight + 1, paint);
			        // Leaves the paint black for whatever draws next.
			        paint.setColor(0xff000000); 
		    	}
		    }
	    }


	    // The formation label sits near the field's bottom-left. Its x is 30 bitmap pixels in from
	    // the left, and its baseline is textSize - 3 above the bottom edge.
	    paint.setStyle(Paint.Style.FILL); 
        paint.setColor(0xFFB2E5CA);  
        paint.setTextSize(textSize);
		canvas.drawText(formation, fieldRect.left + (30/imageScale), fieldRect.top + fieldRect.height() - textSize + 3, paint);

        paint.setColor(0xFFFFFFFF);  
        // The hint ends where the bin begins: its x is the field's right edge minus its own width
        // and the bin width. Its baseline is textSize + 2 * density above the bin's bottom. Its
        // color flips with night mode to contrast with the background.
        if (hasPlacedPlayers) {
        	if (AppConfig.nightMode)
        		paint.setColor(0xFFFFFFFF);
        	else
        		paint.setColor(0xFF000000);
        	paint.setTextSize(textSize + (2 * density));

		    String formationTxt = "Drag a player to the bin to release it's position";
		    float formationTxtWidth = paint.measureText(formationTxt);
        	canvas.drawText(formationTxt, ((int)fieldRect.left + (int)fieldRect.width()) - formationTxtWidth - binRect.width(), (binRect.top + binRect.height()) - (textSize + (2 * density)), paint);
        	canvas.drawBitmap(binIconBitmap, null, binRect, paint); 
        }
    }
    /**
     * Fits the field bitmap into the new size, then derives every size and rectangle from
     * fieldRect and re-places the slots. Example: a 1000×520 bitmap in a 1060×700 view at density
     * 2 gives fieldWidth 940, imageScale 1.0638, fieldHeight 488, fieldTop 106 and fieldRect (60,
     * 106, 1000, 594).
     */
    @Override
    protected void onSizeChanged (int width, int height, int oldWidth, int oldHeight) {
        super.onSizeChanged(width, height, oldWidth, oldHeight);
    	// Reads the bitmap's size, so it relies on init having decoded the field bitmap.
    	int	_w = fieldBitmap.getWidth(),
    		_h = fieldBitmap.getHeight();

		// For a landscape bitmap, the width is fitted to the view width minus sidePadding and the
		// height follows at the same scale.
		if (_w > _h) {
			fieldWidth = (int)(getWidth() - sidePadding);
			imageScale = (float)_w / (float)fieldWidth;
			fieldHeight = (int)((float)_h / imageScale);

			if (offsetX > 0) offsetX /= 2;
		}
		else
		if (_h > _w) {
			// For a portrait bitmap, the height is fitted to the full view height and the width
			// follows.
			imageScale = (float)_h / (float)getHeight();
			fieldHeight = getHeight();
			fieldWidth = (int)((float)_w / imageScale);
		}
		else {
	    	// For a square bitmap, the field takes the whole view size, and imageScale keeps its
	    	// earlier value, 1 on the first layout.
	    	fieldHeight = height;
	    	fieldWidth  = width;
		}

    	// Centres the field vertically. In the example, (700 - 488) / 2 = 106.
    	fieldTop = (int)(getHeight() - fieldHeight) / 2; 
    	 
    	// Centres the field horizontally: (1060 - 940) / 2 = 60 for the left edge. scaleX and
    	// scaleY scale only the far edges.
    	fieldRect = new RectF((getWidth() - (int)(fieldWidth)) / 2, fieldTop, ((getWidth() - (int)(fieldWidth)) / 2) + (int)(fieldWidth * scaleX), (int)(fieldHeight * scaleY) + fieldTop); //LEFT, TOP, RIGHT, BOTTOM
    	// The bin is one eleventh of the field width, square, right-aligned with the field and 5 *
    	// density below it. In the example: 940 / 11 = 85 pixels, top at 106 + 488 + 10 = 604.
    	binWidth = (int)(fieldRect.width() / 11f);
    	binHeight = (int)(fieldRect.width() / 11f);
    	binRect = new Rect( ((int)fieldRect.left + (int)fieldWidth) - binWidth, (fieldTop + (int)(fieldHeight)) + (int)(5 * density), ((int)fieldRect.left + (int)fieldWidth), ((int)(fieldHeight) + fieldTop + (int)(5 * density)) + binHeight);
    	fieldCenterX = (int)fieldRect.width() / 2;
        fieldCenterY = fieldTop + (int)fieldRect.height() / 2;
    	// Shirt size is the field width / 8.6. In the example it is 109, the ring radius is 54 - 8
    	// = 46 and the text size is 36 - 8 = 28, so everything scales with the field.
    	playerWidth = (int)(fieldRect.width() / 8.6f);
    	playerHeight = (int)(fieldRect.width() / 8.6f);
    	// This overwrites this instance's radius.
    	playerRadius = (playerHeight / 2) - 8;
    	textSize = (playerHeight / 3) - (int)(4 * density);
    	
    	// Slot coordinates depend on fieldRect and imageScale, so they are recomputed after every
    	// resize. A custom formation name matches no table, so its slots keep their earlier
    	// coordinates.
    	setFormation(formation);
    }

    /**
     * Fills slot index (0 to 10) and repaints. The index must be in range, and playerName must be
     * non-null because equals is called on it before any try. The name is split on single spaces
     * for the wide-name layout in onDraw.
     */
    public	void	setplayer(int index, String playerName, String playerId, String shirtNumber) {
    	players.get(index).filled = true;
    	players.get(index).name = playerName;
    	players.get(index).playerId = playerId;
    	// An empty name leaves nameParts as it was before.
    	if (!playerName.equals(""))
    		try { players.get(index).nameParts = playerName.split(" "); }
    		catch(Exception ex) { players.get(index).nameParts = new String[0]; }
    	// Strips every "#" and keeps the text before the first comma, so "#10,11" becomes "10".
    	// Any exception, such as a null number, leaves an empty string.
    	try { shirtNumber = shirtNumber.replace("#",""); players.get(index).shirtNumber = shirtNumber.split("[,]")[0]; } catch(Exception ex) { players.get(index).shirtNumber = ""; }
    	
    	invalidate(); // calls onDraw 
    }
    
    /**
     * Draws the lineup on an 800×765 bitmap and, only when all eleven slots are filled, writes it
     * as a PNG. Returns the file path, or "0" when a slot is empty or writing fails. It rereads
     * the positions and sizes that onSizeChanged and setFormation produced.
     */
    public	String	captureToFile() {
        Bitmap bitmap = Bitmap.createBitmap(800, 765, Bitmap.Config.ARGB_8888);
        Canvas _c = new Canvas(bitmap);
        
        // Maps view pixels to capture pixels. For a landscape field, getWidth() - sidePadding is
        // the field width: 800 / 940 ≈ 0.851.
        float scaleValue = 800f / (int)(getWidth() - sidePadding);
		// The field occupies 800×565 starting 100 pixels down, leaving bands above for the banner
		// and below for the labels.
		RectF _f = new RectF(0, 100, 800, 665);

		// Shirt size in capture pixels. For example, 109 * 0.851 gives 92.
		int	_hp = (int)(playerWidth * scaleValue);
        int _vp = (int)(playerHeight * scaleValue);
        
        if (AppConfig.enableAdFeatureCf) {
			paint.setShader(new LinearGradient(0, 0, 0, getHeight(), gradientColor, Color.WHITE, Shader.TileMode.CLAMP));
		    _c.drawPaint(paint);
		    paint.setShader(null);
        }
        


        // The banner is copied into the capture only when it is loaded, enableAdFeatureCj is on
        // and the ad's "insave" setting is "yes". It goes into a fixed 460×61 box. The box is
        // written to the sponsorRect field, which the next onDraw overwrites again.
        if (sponsorBitmap != null && AppConfig.enableAdFeatureCj && showSponsorSetting.equals("yes")) {
            paint.setTextSize(textSize * scaleValue); 
            paint.setColor(0xFFa1a1a1);
            int sponsorWidth = 170; 
            int startSponsorY = 39;
            _c.drawText(AppConfig.sponsoredLabel, sponsorWidth, startSponsorY - (int)((textSize*scaleValue)/2), paint); 

            sponsorRect = new Rect(sponsorWidth, startSponsorY, 630, startSponsorY + 61);

            _c.drawBitmap(sponsorBitmap, null, sponsorRect, paint);
        }
        

        
	    _c.drawBitmap(fieldBitmap, null, _f, paint);
	    
	    // becomes "0" as soon as one slot is still empty
	    String	fileName = "";
	    
	    if (players.size() > 0) {
		    for (int i = 0; i < players.size(); i++) {
		    	int	halfPlayerWidth = _hp / 2;
		    	int	halfPlayerHeight = _vp / 2;

		    	if (players.get(i).filled) {
		    		hasPlacedPlayers = true;
		    		// Converts a slot centre into capture coordinates relative to the field's
		    		// corner and then shifts it down to the field's 100-pixel top. Example: x 193
		    		// gives 164 - 51 = 113, and y 555 gives 472 - 90 + 100 = 482.
		    		int pX = (int)(players.get(i).x * scaleValue) - (int)(fieldRect.left * scaleValue);
		    		int pY = (int)(players.get(i).y * scaleValue) - (int)(fieldTop * scaleValue) + 100;

			    	playerRect = new RectF(pX - halfPlayerWidth, pY - halfPlayerHeight, _hp + pX - halfPlayerWidth, _vp + pY - halfPlayerHeight);
		    		if (i == 0) _c.drawBitmap(goalkeeperShirtBitmap, null, playerRect, paint);
			    	else _c.drawBitmap(shirtBitmap, null, playerRect, paint);
			    	paint.setStyle(Paint.Style.FILL);
			        paint.setColor(0xFFFFFFFF); 
			        paint.setTextSize(textSize * scaleValue); 
			        paint.setColor(shirtTextColor);
			        int numberTextWidth = (int)(paint.measureText( players.get(i).shirtNumber ) / 2); 
			        // The number baseline uses the same textSize + 2 * density offset as onDraw,
			        // scaled by scaleValue.
			        _c.drawText( players.get(i).shirtNumber, pX - numberTextWidth, pY + ((textSize + (2*density)) * scaleValue) + textVerticalOffset, paint);

			        paint.setColor(0xFFFFFFFF);   
			        // The 40 * density threshold is compared with the width measured at the scaled
			        // text size, so slightly shorter names already wrap in the capture than on
			        // screen.
			        if (paint.measureText( players.get(i).name ) > 40f * density) {
				        if (players.get(i).nameParts.length > 1) {
				        	if (AppConfig.enableAdFeatureCh) {
					        	int heightOffset = 0;
					        	for (int j = 0; j < players.get(i).nameParts.length; j++) {
					                int textWidth = (int)(paint.measureText( players.get(i).nameParts[j] ) / 2);
					                paint.setColor(nameTextColor);
									_c.drawText( players.get(i).nameParts[j], pX - textWidth, (pY + (_vp - halfPlayerHeight) + ((textSize * scaleValue) + heightOffset)) - (1*density), paint);
									paint.setColor(0xFFFFFFFF);  
									_c.drawText( players.get(i).nameParts[j], pX - textWidth, (pY + (_vp - halfPlayerHeight) + ((textSize * scaleValue) + heightOffset)) - (2*density), paint);
									// Each further word line steps down by the scaled text size,
									// truncated to an int.
									heightOffset += (int)(textSize * scaleValue);
					        	}
				        		
				        	}
				        	else {
					            int textWidth = (int)(paint.measureText( players.get(i).nameParts[1] ) / 2);
					            paint.setColor(nameTextColor);
								_c.drawText( players.get(i).nameParts[1], pX - textWidth, (pY + (_vp - halfPlayerHeight) + (textSize * scaleValue)) - (1*density), paint);
								paint.setColor(0xFFFFFFFF);  
								_c.drawText( players.get(i).nameParts[1], pX - textWidth, (pY + (_vp - halfPlayerHeight) + (textSize * scaleValue)) - (2*density), paint);
				        	}
				        }
				        else {
				            int textWidth = (int)(paint.measureText( players.get(i).name ) / 2);
				            paint.setColor(nameTextColor); 
				        	_c.drawText( players.get(i).name, pX - textWidth, pY + (_vp - halfPlayerHeight) + (textSize * scaleValue) - (1*density), paint);
							paint.setColor(0xFFFFFFFF);  
					        _c.drawText( players.get(i).name, pX - textWidth, pY + (_vp - halfPlayerHeight) + (textSize * scaleValue) - (2*density), paint);
				        }
			        }
			        else {
			            int textWidth = (int)(paint.measureText( players.get(i).name ) / 2);
			    		paint.setColor(nameTextColor); 
			    		_c.drawText( players.get(i).name, pX - textWidth, (pY + (_vp - halfPlayerHeight) + (textSize * scaleValue)) - (1*density), paint);
			    		paint.setColor(0xFFFFFFFF);  
			    		_c.drawText( players.get(i).name, pX - textWidth, (pY + (_vp - halfPlayerHeight) + (textSize * scaleValue)) - (2*density), paint);
			        }
		    	}
		    	else {
		    		// Empty slots are still drawn into the bitmap, but this branch also makes the
		    		// save step below skip the file.
		    		paint.setStyle(Paint.Style.STROKE);
		    		paint.setStrokeWidth(1f * density);
		    		paint.setColor(ringColor);
		    		paint.setTextSize(15f * scaledDensity);
		    		_c.drawCircle(players.get(i).x, players.get(i).y, playerRadius, paint);
		    		paint.setStyle(Paint.Style.FILL); 
			        int textWidth = (int)(paint.measureText( "+" ) / 2); 
			        Rect textBounds = new Rect(); 
			        paint.getTextBounds("+", 0, 1, textBounds); 
			        int textHeight = textBounds.height() / 2; 
		    		_c.drawText("+", players.get(i).x - textWidth, players.get(i).y + textHeight + 1, paint);
			        paint.setColor(0xff000000); 
			        fileName = "0";
		    	}
		    }
	    }

	    paint.setStyle(Paint.Style.FILL); 
        paint.setColor(0xFFB2E5CA);  
        // The formation label text size is 9 scaled-density units times scaleValue, drawn 30
        // pixels from the left near the field's bottom.
        paint.setTextSize((9f * scaledDensity) * scaleValue);
		_c.drawText(formation, 30, _f.top + _f.height() - (10f * scaledDensity)*scaleValue + 8, paint);

        paint.setColor(0xFFFFFFFF); 
		paint.setColor(0xFF000000); 
    	// The labels drawn after this point are italic; the typeface is reset to normal before
    	// saving.
    	paint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.ITALIC));
		
        // The "Powered by" line sits just under the field. adPosition picks left (x 4), middle
        // (centred over the 800-pixel width) or right (4 pixels from the edge). Any other value
        // draws nothing.
        if (AppConfig.showPoweredBy) {
	    	paint.setColor(0xffB0B0B0);
	    	String labelTxt = "Powered by " + getResources().getString(R.string.app_name);
	    	if (AppConfig.adPosition.equals("left")) 
	    		_c.drawText(labelTxt, 4, (_f.top + _f.height()) + (10 * scaledDensity)*scaleValue + 5, paint);
	    	if (AppConfig.adPosition.equals("middle")) {
	            float width = paint.measureText(labelTxt);
	            _c.drawText(labelTxt, (_f.width() - width) / 2f, (_f.top + _f.height()) + (10 * scaledDensity)*scaleValue + 5, paint);
	    	}
	    	if (AppConfig.adPosition.equals("right")) {
	            float width = paint.measureText(labelTxt);
	            _c.drawText(labelTxt, _f.width() - (width + 4), (_f.top + _f.height()) + (10 * scaledDensity)*scaleValue + 5, paint);
	    	}
        }
        if (AppConfig.enableAdFeatureCe) {
	        paint.setTextSize((8f * scaledDensity) * scaleValue);
	        paint.setColor(0xFFB2E5CA);
	        String domain = AppConfig.websiteDomain.replace("www.", "");
	        float width = paint.measureText(domain);
	        if (width >= 176f)
	        	_c.drawText(domain, _f.width() - 176f, _f.top + _f.height() - (9f * scaledDensity)*scaleValue + 8, paint);
	        else
	        	_c.drawText(domain, (_f.width() - 189) + (189-width) / 2f, _f.top + _f.height() - (9f * scaledDensity)*scaleValue + 8, paint);
	        
        }

        paint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.NORMAL));
        
        // Saving is skipped when any slot was empty, so the method then returns "0" without
        // touching storage.
        if (!fileName.equals("0")) {
        try {
        	String 		dir = Environment.getExternalStorageDirectory() + "/examplestudio_media"; 
        	File		folder = new File(dir);
        	
            // mkdir creates only the last directory level. If the folder cannot be created,
            // opening the file throws, and the catch returns "0".
            if(!folder.exists()) {
            	folder.mkdir();
            }
        	
            // "HH" is a 24-hour clock, so captures 12 hours apart get different names.
            String		dateFormat = "yyyyMMddHHmmss";
            SimpleDateFormat	sdf = new SimpleDateFormat(dateFormat);
            String		saveDate = sdf.format(new Date());
            
            
            // Produces a path like <external storage>/…/wallphoto_lineup_<teamCode>_<14-digit
            // timestamp>.png. Two captures in the same second share a name, and the second
            // overwrites the first.
            fileName = folder.getPath() + File.separator + "wallphoto_lineup_" + AppConfig.teamCode + "_" + saveDate + ".png";
            File file = new File(fileName);

            // The PNG is written by compress, and the stream is closed before returning.
            FileOutputStream out = new FileOutputStream(file);

    	    // PNG is lossless, so the quality value has no effect on the output.
    	    bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
    	    out.close();
        }
        catch (Exception ex) { 
        	ex.printStackTrace(); 
        	fileName = "0";
        }
        }
	    
        // This is either the saved file's full path or "0"; callers must check for "0" before
        // using it as a path.
        return fileName;
    }

    /**
     * Returns to 4-4-2, empties all eleven slots and repaints. Like setFormation, it needs
     * fieldRect to exist, so it must not be called before the first layout.
     */
    public	void	resetFormation() {
    	formation = "4-4-2";
    	setFormation(this.formation);
    	for(int i=0;i<players.size();i++)
    		players.get(i).filled = false;
        invalidate(); 
		this.formationCustomized = false;
    }
    
    /**
     * Places the eleven slots for a named formation. Each position is fieldRect.left (or the
     * field's right edge, for the mirrored side) plus an offset in field-bitmap pixels divided by
     * imageScale, with y measured from fieldTop. Example with imageScale 1.0638: offset 142
     * becomes 133, so index 1 goes to x 60 + 133 = 193 and index 4 to 60 + 940 - 133 = 867. Names
     * outside the list move nothing. Needs fieldRect, so it must run after onSizeChanged.
     */
    public	void	setFormation(String formasi) {
    	this.formation = formasi;

    	// In 4-4-2, index 0 stands in goal at y 478. Indexes 1 to 4 form the back line, with wide
    	// players at y 322 and central ones at y 363. Indexes 5 to 8 form midfield, with wide
    	// players at y 146 and central ones at y 191. Indexes 9 and 10 are forwards 467 pixels in
    	// from each side at y 35.
    	if (formasi.equals("4-4-2")) {
		    for (int i = 0; i < players.size(); i++) {
		    	switch (i) {
		    		case 0: {
		            	players.get(i).x = fieldCenterX + (int)fieldRect.left;
		                players.get(i).y = (int)fieldTop + (int)(478/imageScale);	    			
		    			break;
		    		}
		    		case 1: {
		            	players.get(i).x = (int)fieldRect.left + (int)(142/imageScale);
		                players.get(i).y = (int)fieldTop + (int)(322/imageScale);	    			
		    			break;
		    		}
		    		case 2: {
		            	players.get(i).x = (int)fieldRect.left + (int)(290/imageScale);
		                players.get(i).y = (int)fieldTop + (int)(363/imageScale);	    			
		    			break;
		    		}
		    		case 3: {
		            	players.get(i).x = (int)fieldRect.left + (int)fieldRect.width() - (int)(290/imageScale);
		                players.get(i).y = (int)fieldTop + (int)(363/imageScale);	    			
		    			break;
		    		}
		    		case 4: {
		            	players.get(i).x = (int)fieldRect.left + (int)fieldRect.width() - (int)(142/imageScale);
		                players.get(i).y = (int)fieldTop + (int)(322/imageScale);	    			
		    			break;
		    		}
		    		case 5: {
                        players.get(i).x = (int)fieldRect.left + (int)(195/imageScale);
                        players.get(i).y = (int)fieldTop + (int)(146/imageScale);	    			
		    			break;
		    		}
		    		case 6: {
                        players.get(i).x = (int)fieldRect.left + (int)(315/imageScale);
                        players.get(i).y = (int)fieldTop + (int)(191/imageScale);	    			
		    			break;
		    		}
		    		case 7: {
                        players.get(i).x = (int)fieldRect.left + (int)fieldRect.width() - (int)(315/imageScale);  
                        players.get(i).y = (int)fieldTop + (int)(191/imageScale);	    			
		    			break;
		    		}
		    		case 8: {	
                        players.get(i).x = (int)fieldRect.left + (int)fieldRect.width() - (int)(195/imageScale);  
                        players.get(i).y = (int)fieldTop + (int)(146/imageScale);	    			
                        break;
		    		}
		    		case 9: {           	
                        players.get(i).x = (int)fieldRect.left + (int)(467/imageScale); 
                        players.get(i).y = (int)fieldTop + (int)(35/imageScale); 
		    			break;
		    		}
		    		case 10: {         	
                        players.get(i).x = (int)fieldRect.left + (int)fieldRect.width() - (int)(467/imageScale);
                        players.get(i).y = (int)fieldTop + (int)(35/imageScale);	    			
		    			break;
		    		}
            	}
		    }
    	}
    	// 4-4-1-1 keeps the same back four, drops the midfield four to y 182 and 227, and puts
    	// index 9 at 400 from the left at y 148. Index 10 goes to 400 from the right at y 30, so
    	// the two front players are not level.
    	if (formasi.equals("4-4-1-1")) {
		    for (int i = 0; i < players.size(); i++) {
		    	switch (i) {
		    		case 0: {
		            	players.get(i).x = fieldCenterX + (int)fieldRect.left;
		                players.get(i).y = (int)fieldTop + (int)(478/imageScale);	    			
		    			break;
		    		}
		    		case 1: {
		            	players.get(i).x = (int)fieldRect.left + (int)(142/imageScale);
		                players.get(i).y = (int)fieldTop + (int)(322/imageScale);	    			
		    			break;
		    		}
		    		case 2: {
		            	players.get(i).x = (int)fieldRect.left + (int)(290/imageScale);
		                players.get(i).y = (int)fieldTop + (int)(363/imageScale);	    			
		    			break;
		    		}
		    		case 3: {
		            	players.get(i).x = (int)fieldRect.left + (int)fieldRect.width() - (int)(290/imageScale);
		                players.get(i).y = (int)fieldTop + (int)(363/imageScale);	    			
		    			break;
		    		}
		    		case 4: {
		            	players.get(i).x = (int)fieldRect.left + (int)fieldRect.width() - (int)(142/imageScale);
		                players.get(i).y = (int)fieldTop + (int)(322/imageScale);	    			
		    			break;
		    		}
		    		case 5: {
                        players.get(i).x = (int)fieldRect.left + (int)(195/imageScale);
                        players.get(i).y = (int)fieldTop + (int)(182/imageScale);	    			
		    			break;
		    		}
		    		case 6: {
                        players.get(i).x = (int)fieldRect.left + (int)(315/imageScale);
                        players.get(i).y = (int)fieldTop + (int)(227/imageScale);	    			
		    			break;
		    		}
		    		case 7: {
                        players.get(i).x = (int)fieldRect.left + (int)fieldRect.width() - (int)(315/imageScale);  
                        players.get(i).y = (int)fieldTop + (int)(227/imageScale);	    			
		    			break;
		    		}
		    		case 8: {	
                        players.get(i).x = (int)fieldRect.left + (int)fieldRect.width() - (int)(195/imageScale);  
                        players.get(i).y = (int)fieldTop + (int)(182/imageScale);	    			
                        break;
		    		}
		    		case 9: {           	
                        players.get(i).x = (int)fieldRect.left + (int)(400/imageScale); 
                        players.get(i).y = (int)fieldTop + (int)(148/imageScale); 
		    			break;
		    		}
		    		case 10: {         	
                        players.get(i).x = (int)fieldRect.left + (int)fieldRect.width() - (int)(400/imageScale);
                        players.get(i).y = (int)fieldTop + (int)(30/imageScale);	    			
		    			break;
		    		}
            	}
		    }
    	}
    	// 4-1-2-3 puts index 5 centred at y 306 and indexes 6 and 7 at 311 from each side at y
    	// 218. Indexes 8 and 10 are wide forwards at 245 from each side at y 106, with index 9
    	// centred at y 60.
    	if (formasi.equals("4-1-2-3")) {
		    for (int i = 0; i < players.size(); i++) {
		    	switch (i) {
		    		case 0: {
		            	players.get(i).x = fieldCenterX + (int)fieldRect.left;
		                players.get(i).y = (int)fieldTop + (int)(478/imageScale);	    			
		    			break;
		    		}
		    		case 1: {
		            	players.get(i).x = (int)fieldRect.left + (int)(142/imageScale);
		                players.get(i).y = (int)fieldTop + (int)(322/imageScale);	    			
		    			break;
		    		}
		    		case 2: {
		            	players.get(i).x = (int)fieldRect.left + (int)(290/imageScale);
		                players.get(i).y = (int)fieldTop + (int)(363/imageScale);	    			
		    			break;
		    		}
		    		case 3: {
		            	players.get(i).x = (int)fieldRect.left + (int)fieldRect.width() - (int)(290/imageScale);
		                players.get(i).y = (int)fieldTop + (int)(363/imageScale);	    			
		    			break;
		    		}
		    		case 4: {
		            	players.get(i).x = (int)fieldRect.left + (int)fieldRect.width() - (int)(142/imageScale);
		                players.get(i).y = (int)fieldTop + (int)(322/imageScale);	    			
		    			break;
		    		}
		    		case 5: {
		            	players.get(i).x = fieldCenterX + (int)fieldRect.left;
		                players.get(i).y = (int)fieldTop + (int)(306/imageScale);	    			
		    			break;
		    		}
		    		case 6: {
                        players.get(i).x = (int)fieldRect.left + (int)(311/imageScale);
                        players.get(i).y = (int)fieldTop + (int)(218/imageScale);	    			
		    			break;
		    		}
		    		case 7: {
                        players.get(i).x = (int)fieldRect.left + (int)fieldRect.width() - (int)(311/imageScale);  
                        players.get(i).y = (int)fieldTop + (int)(218/imageScale);	    			
		    			break;
		    		}
		    		case 8: {	
                        players.get(i).x = (int)fieldRect.left + (int)(245/imageScale);  
                        players.get(i).y = (int)fieldTop + (int)(106/imageScale);	    			
                        break;
		    		}
		    		case 9: {           	
                        players.get(i).x = fieldCenterX + (int)fieldRect.left; 
                        players.get(i).y = (int)fieldTop + (int)(60/imageScale); 
		    			break;
		    		}
		    		case 10: {         	
                        players.get(i).x = (int)fieldRect.left + (int)fieldRect.width() - (int)(245/imageScale);
                        players.get(i).y = (int)fieldTop + (int)(106/imageScale);	    			
		    			break;
		    		}
            	}
		    }
    	}
    	// 4-2-1-3 uses the same slots as 4-2-3-1 except index 5, which sits centred at y 171
    	// instead of 145.
    	if (formasi.equals("4-2-1-3")) {
		    for (int i = 0; i < players.size(); i++) {
		    	switch (i) {
		    		case 0: {
		            	players.get(i).x = fieldCenterX + (int)fieldRect.left;
		                players.get(i).y = (int)fieldTop + (int)(478/imageScale);	    			
		    			break;
		    		}
		    		case 1: {
		            	players.get(i).x = (int)fieldRect.left + (int)(142/imageScale);
		                players.get(i).y = (int)fieldTop + (int)(322/imageScale);	    			
		    			break;
		    		}
		    		case 2: {
		            	players.get(i).x = (int)fieldRect.left + (int)(290/imageScale);
		                players.get(i).y = (int)fieldTop + (int)(363/imageScale);	    			
		    			break;
		    		}
		    		case 3: {
		            	players.get(i).x = (int)fieldRect.left + (int)fieldRect.width() - (int)(290/imageScale);
		                players.get(i).y = (int)fieldTop + (int)(363/imageScale);	    			
		    			break;
		    		}
		    		case 4: {
		            	players.get(i).x = (int)fieldRect.left + (int)fieldRect.width() - (int)(142/imageScale);
		                players.get(i).y = (int)fieldTop + (int)(322/imageScale);	    			
		    			break;
		    		}
		    		case 5: {
		            	players.get(i).x = fieldCenterX + (int)fieldRect.left;
		                players.get(i).y = (int)fieldTop + (int)(171/imageScale);	    			
		    			break;
		    		}
		    		case 6: {
                        players.get(i).x = (int)fieldRect.left + (int)(311/imageScale);
                        players.get(i).y = (int)fieldTop + (int)(250/imageScale);	    			
		    			break;
		    		}
		    		case 7: {
                        players.get(i).x = (int)fieldRect.left + (int)fieldRect.width() - (int)(311/imageScale);  
                        players.get(i).y = (int)fieldTop + (int)(250/imageScale);	    			
		    			break;
		    		}
		    		case 8: {	
                        players.get(i).x = (int)fieldRect.left + (int)(245/imageScale);  
                        players.get(i).y = (int)fieldTop + (int)(105/imageScale);	    			
                        break;
		    		}
		    		case 9: {           	
                        players.get(i).x = fieldCenterX + (int)fieldRect.left; 
                        players.get(i).y = (int)fieldTop + (int)(40/imageScale); 
		    			break;
		    		}
		    		case 10: {         	
                        players.get(i).x = (int)fieldRect.left + (int)fieldRect.width() - (int)(245/imageScale);
                        players.get(i).y = (int)fieldTop + (int)(105/imageScale);	    			
		    			break;
		    		}
            	}
		    }
    	}
    	// 4-2-3-1 places index 5 centred at y 145, indexes 6 and 7 at 311 from each side at y 250,
    	// indexes 8 and 10 at 245 from each side at y 105, and index 9 centred at y 40.
    	if (formasi.equals("4-2-3-1")) {
		    for (int i = 0; i < players.size(); i++) {
		    	switch (i) {
		    		case 0: {
		            	players.get(i).x = fieldCenterX + (int)fieldRect.left;
		                players.get(i).y = (int)fieldTop + (int)(478/imageScale);	    			
		    			break;
		    		}
		    		case 1: {
		            	players.get(i).x = (int)fieldRect.left + (int)(142/imageScale);
		                players.get(i).y = (int)fieldTop + (int)(322/imageScale);	    			
		    			break;
		    		}
		    		case 2: {
		            	players.get(i).x = (int)fieldRect.left + (int)(290/imageScale);
		                players.get(i).y = (int)fieldTop + (int)(363/imageScale);	    			
		    			break;
		    		}
		    		case 3: {
		            	players.get(i).x = (int)fieldRect.left + (int)fieldRect.width() - (int)(290/imageScale);
		                players.get(i).y = (int)fieldTop + (int)(363/imageScale);	    			
		    			break;
		    		}
		    		case 4: {
		            	players.get(i).x = (int)fieldRect.left + (int)fieldRect.width() - (int)(142/imageScale);
		                players.get(i).y = (int)fieldTop + (int)(322/imageScale);	    			
		    			break;
		    		}
		    		case 5: {
		            	players.get(i).x = fieldCenterX + (int)fieldRect.left;
		                players.get(i).y = (int)fieldTop + (int)(145/imageScale);	    			
		    			break;
		    		}
		    		case 6: {
                        players.get(i).x = (int)fieldRect.left + (int)(311/imageScale);
                        players.get(i).y = (int)fieldTop + (int)(250/imageScale);	    			
		    			break;
		    		}
		    		case 7: {
                        players.get(i).x = (int)fieldRect.left + (int)fieldRect.width() - (int)(311/imageScale);  
                        players.get(i).y = (int)fieldTop + (int)(250/imageScale);	    			
		    			break;
		    		}
		    		case 8: {	
                        players.get(i).x = (int)fieldRect.left + (int)(245/imageScale);  
                        players.get(i).y = (int)fieldTop + (int)(105/imageScale);	    			
                        break;
		    		}
		    		case 9: {           	
                        players.get(i).x = fieldCenterX + (int)fieldRect.left; 
                        players.get(i).y = (int)fieldTop + (int)(40/imageScale); 
		    			break;
		    		}
		    		case 10: {         	
                        players.get(i).x = (int)fieldRect.left + (int)fieldRect.width() - (int)(245/imageScale);
                        players.get(i).y = (int)fieldTop + (int)(105/imageScale);	    			
		    			break;
		    		}
            	}
		    }
    	}
    	// 4-2-4 places indexes 5 and 6 at 313 from each side at y 227. The front four are, from
    	// left to right, 7, 8, 9 and 10: the wide ones 202 in at y 107 and the inner ones 335 in
    	// at y 83.
    	if (formasi.equals("4-2-4")) {
		    for (int i = 0; i < players.size(); i++) {
		    	switch (i) {
		    		case 0: {
		            	players.get(i).x = fieldCenterX + (int)fieldRect.left;
		                players.get(i).y = (int)fieldTop + (int)(478/imageScale);	    			
		    			break;
		    		}
		    		case 1: {
		            	players.get(i).x = (int)fieldRect.left + (int)(142/imageScale);
		                players.get(i).y = (int)fieldTop + (int)(322/imageScale);	    			
		    			break;
		    		}
		    		case 2: {
		            	players.get(i).x = (int)fieldRect.left + (int)(290/imageScale);
		                players.get(i).y = (int)fieldTop + (int)(363/imageScale);	    			
		    			break;
		    		}
		    		case 3: {
		            	players.get(i).x = (int)fieldRect.left + (int)fieldRect.width() - (int)(290/imageScale);
		                players.get(i).y = (int)fieldTop + (int)(363/imageScale);	    			
		    			break;
		    		}
		    		case 4: {
		            	players.get(i).x = (int)fieldRect.left + (int)fieldRect.width() - (int)(142/imageScale);
		                players.get(i).y = (int)fieldTop + (int)(322/imageScale);	    			
		    			break;
		    		}
		    		case 5: {
		            	players.get(i).x = (int)fieldRect.left + (int)(313/imageScale);
		                players.get(i).y = (int)fieldTop + (int)(227/imageScale);	    			
		    			break;
		    		}
		    		case 6: {
                        players.get(i).x = (int)fieldRect.left + (int)fieldRect.width() - (int)(313/imageScale);
                        players.get(i).y = (int)fieldTop + (int)(227/imageScale);	    			
		    			break;
		    		}
		    		case 7: {
                        players.get(i).x = (int)fieldRect.left + (int)(202/imageScale);  
                        players.get(i).y = (int)fieldTop + (int)(107/imageScale);	    			
		    			break;
		    		}
		    		case 8: {	
                        players.get(i).x = (int)fieldRect.left + (int)(335/imageScale);  
                        players.get(i).y = (int)fieldTop + (int)(83/imageScale);	    			
                        break;
		    		}
		    		case 9: {           	
                        players.get(i).x = (int)fieldRect.left + (int)fieldRect.width() - (int)(335/imageScale);
                        players.get(i).y = (int)fieldTop + (int)(83/imageScale);	    			
		    			break;
		    		}
		    		case 10: {         	
                        players.get(i).x = (int)fieldRect.left + (int)fieldRect.width() - (int)(202/imageScale);
                        players.get(i).y = (int)fieldTop + (int)(107/imageScale);	    			
		    			break;
		    		}
            	}
		    }
    	}
    	// 4-1-3-2 places index 5 centred at y 283 and a line of three at y 172: index 6 at 221
    	// from the left, index 7 centred, index 8 at 221 from the right. Indexes 9 and 10 are 334
    	// in from each side at y 61.
    	if (formasi.equals("4-1-3-2")) {
		    for (int i = 0; i < players.size(); i++) {
		    	switch (i) {
		    		case 0: {
		            	players.get(i).x = fieldCenterX + (int)fieldRect.left;
		                players.get(i).y = (int)fieldTop + (int)(478/imageScale);	    			
		    			break;
		    		}
		    		case 1: {
		            	players.get(i).x = (int)fieldRect.left + (int)(142/imageScale);
		                players.get(i).y = (int)fieldTop + (int)(322/imageScale);	    			
		    			break;
		    		}
		    		case 2: {
		            	players.get(i).x = (int)fieldRect.left + (int)(290/imageScale);
		                players.get(i).y = (int)fieldTop + (int)(363/imageScale);	    			
		    			break;
		    		}
		    		case 3: {
		            	players.get(i).x = (int)fieldRect.left + (int)fieldRect.width() - (int)(290/imageScale);
		                players.get(i).y = (int)fieldTop + (int)(363/imageScale);	    			
		    			break;
		    		}
		    		case 4: {
		            	players.get(i).x = (int)fieldRect.left + (int)fieldRect.width() - (int)(142/imageScale);
		                players.get(i).y = (int)fieldTop + (int)(322/imageScale);	    			
		    			break;
		    		}
		    		case 5: {
		            	players.get(i).x = fieldCenterX + (int)fieldRect.left;
		                players.get(i).y = (int)fieldTop + (int)(283/imageScale);	    			
		    			break;
		    		}
		    		case 6: {
                        players.get(i).x = (int)fieldRect.left + (int)(221/imageScale);
                        players.get(i).y = (int)fieldTop + (int)(172/imageScale);	    			
		    			break;
		    		}
		    		case 7: {
                        players.get(i).x = fieldCenterX + (int)fieldRect.left;
                        players.get(i).y = (int)fieldTop + (int)(172/imageScale);	    			
		    			break;
		    		}
		    		case 8: {	
                        players.get(i).x = (int)fieldRect.left + (int)fieldRect.width() - (int)(221/imageScale);  
                        players.get(i).y = (int)fieldTop + (int)(172/imageScale);	    			
                        break;
		    		}
		    		case 9: {           	
                        players.get(i).x = (int)fieldRect.left + (int)(334/imageScale);
                        players.get(i).y = (int)fieldTop + (int)(61/imageScale);	    			
		    			break;
		    		}
		    		case 10: {         	
                        players.get(i).x = (int)fieldRect.left + (int)fieldRect.width() - (int)(334/imageScale);
                        players.get(i).y = (int)fieldTop + (int)(61/imageScale);	    			
		    			break;
		    		}
            	}
		    }
    	}
    	// 4-1-4-1 places index 5 centred at y 283 and a midfield four ordered left to right as 6,
    	// 7, 8, 9, with the outer pair at 190 in and y 151 and the inner pair at 310 in and y 170.
    	// Index 10 is centred at y 61.
    	if (formasi.equals("4-1-4-1")) {
		    for (int i = 0; i < players.size(); i++) {
		    	switch (i) {
		    		case 0: {
		            	players.get(i).x = fieldCenterX + (int)fieldRect.left;
		                players.get(i).y = (int)fieldTop + (int)(478/imageScale);	    			
		    			break;
		    		}
		    		case 1: {
		            	players.get(i).x = (int)fieldRect.left + (int)(142/imageScale);
		                players.get(i).y = (int)fieldTop + (int)(322/imageScale);	    			
		    			break;
		    		}
		    		case 2: {
		            	players.get(i).x = (int)fieldRect.left + (int)(290/imageScale);
		                players.get(i).y = (int)fieldTop + (int)(363/imageScale);	    			
		    			break;
		    		}
		    		case 3: {
		            	players.get(i).x = (int)fieldRect.left + (int)fieldRect.width() - (int)(290/imageScale);
		                players.get(i).y = (int)fieldTop + (int)(363/imageScale);	    			
		    			break;
		    		}
		    		case 4: {
		            	players.get(i).x = (int)fieldRect.left + (int)fieldRect.width() - (int)(142/imageScale);
		                players.get(i).y = (int)fieldTop + (int)(322/imageScale);	    			
		    			break;
		    		}
		    		case 5: {
		            	players.get(i).x = fieldCenterX + (int)fieldRect.left;
		                players.get(i).y = (int)fieldTop + (int)(283/imageScale);	    			
		    			break;
		    		}
		    		case 6: {
                        players.get(i).x = (int)fieldRect.left + (int)(190/imageScale);
                        players.get(i).y = (int)fieldTop + (int)(151/imageScale);	    			
		    			break;
		    		}
		    		case 7: {
                        players.get(i).x = (int)fieldRect.left + (int)(310/imageScale);
                        players.get(i).y = (int)fieldTop + (int)(170/imageScale);	    			
		    			break;
		    		}
		    		case 8: {	
                        players.get(i).x = (int)fieldRect.left + (int)fieldRect.width() - (int)(310/imageScale);  
                        players.get(i).y = (int)fieldTop + (int)(170/imageScale);	    			
                        break;
		    		}
		    		case 9: {           	
                        players.get(i).x = (int)fieldRect.left + (int)fieldRect.width() - (int)(190/imageScale);
                        players.get(i).y = (int)fieldTop + (int)(151/imageScale);	    			
		    			break;
		    		}
		    		case 10: {         	
                        players.get(i).x = fieldCenterX + (int)fieldRect.left;
                        players.get(i).y = (int)fieldTop + (int)(61/imageScale);	    			
		    			break;
		    		}
            	}
		    }
    	}
    	// 4-3-3 places index 5 centred at y 240 and indexes 6 and 7 at 223 from each side at y
    	// 196. Indexes 8 and 9 are wide forwards at 214 in at y 70, with index 10 centred at y 61.
    	if (formasi.equals("4-3-3")) {
		    for (int i = 0; i < players.size(); i++) {
		    	switch (i) {
		    		case 0: {
		            	players.get(i).x = fieldCenterX + (int)fieldRect.left;
		                players.get(i).y = (int)fieldTop + (int)(478/imageScale);	    			
		    			break;
		    		}
		    		case 1: {
		            	players.get(i).x = (int)fieldRect.left + (int)(142/imageScale);
		                players.get(i).y = (int)fieldTop + (int)(322/imageScale);	    			
		    			break;
		    		}
		    		case 2: {
		            	players.get(i).x = (int)fieldRect.left + (int)(290/imageScale);
		                players.get(i).y = (int)fieldTop + (int)(363/imageScale);	    			
		    			break;
		    		}
		    		case 3: {
		            	players.get(i).x = (int)fieldRect.left + (int)fieldRect.width() - (int)(290/imageScale);
		                players.get(i).y = (int)fieldTop + (int)(363/imageScale);	    			
		    			break;
		    		}
		    		case 4: {
		            	players.get(i).x = (int)fieldRect.left + (int)fieldRect.width() - (int)(142/imageScale);
		                players.get(i).y = (int)fieldTop + (int)(322/imageScale);	    			
		    			break;
		    		}
		    		case 5: {
		            	players.get(i).x = fieldCenterX + (int)fieldRect.left;
		                players.get(i).y = (int)fieldTop + (int)(240/imageScale);	    			
		    			break;
		    		}
		    		case 6: {
                        players.get(i).x = (int)fieldRect.left + (int)(223/imageScale);
                        players.get(i).y = (int)fieldTop + (int)(196/imageScale);	    			
		    			break;
		    		}
		    		case 7: {
                        players.get(i).x = (int)fieldRect.left + (int)fieldRect.width() - (int)(223/imageScale);
                        players.get(i).y = (int)fieldTop + (int)(196/imageScale);	    			
		    			break;
		    		}
		    		case 8: {	
                        players.get(i).x = (int)fieldRect.left + (int)(214/imageScale);  
                        players.get(i).y = (int)fieldTop + (int)(70/imageScale);	    			
                        break;
		    		}
		    		case 9: {           	
                        players.get(i).x = (int)fieldRect.left + (int)fieldRect.width() - (int)(214/imageScale);
                        players.get(i).y = (int)fieldTop + (int)(70/imageScale);	    			
		    			break;
		    		}
		    		case 10: {         	
                        players.get(i).x = fieldCenterX + (int)fieldRect.left;
                        players.get(i).y = (int)fieldTop + (int)(61/imageScale);	    			
		    			break;
		    		}
            	}
		    }
    	}
    	// 4-3-2-1 puts the midfield three level at y 240: index 6 at 227 from the left, index 5
    	// centred, index 7 at 227 from the right. Indexes 8 and 9 are at 289 in at y 125, and
    	// index 10 is centred at y 65.
    	if (formasi.equals("4-3-2-1")) {
		    for (int i = 0; i < players.size(); i++) {
		    	switch (i) {
		    		case 0: {
		            	players.get(i).x = fieldCenterX + (int)fieldRect.left;
		                players.get(i).y = (int)fieldTop + (int)(478/imageScale);	    			
		    			break;
		    		}
		    		case 1: {
		            	players.get(i).x = (int)fieldRect.left + (int)(142/imageScale);
		                players.get(i).y = (int)fieldTop + (int)(322/imageScale);	    			
		    			break;
		    		}
		    		case 2: {
		            	players.get(i).x = (int)fieldRect.left + (int)(290/imageScale);
		                players.get(i).y = (int)fieldTop + (int)(363/imageScale);	    			
		    			break;
		    		}
		    		case 3: {
		            	players.get(i).x = (int)fieldRect.left + (int)fieldRect.width() - (int)(290/imageScale);
		                players.get(i).y = (int)fieldTop + (int)(363/imageScale);	    			
		    			break;
		    		}
		    		case 4: {
		            	players.get(i).x = (int)fieldRect.left + (int)fieldRect.width() - (int)(142/imageScale);
		                players.get(i).y = (int)fieldTop + (int)(322/imageScale);	    			
		    			break;
		    		}
		    		case 5: {
		            	players.get(i).x = fieldCenterX + (int)fieldRect.left;
		                players.get(i).y = (int)fieldTop + (int)(240/imageScale);	    			
		    			break;
		    		}
		    		case 6: {
                        players.get(i).x = (int)fieldRect.left + (int)(227/imageScale);
                        players.get(i).y = (int)fieldTop + (int)(240/imageScale);	    			
		    			break;
		    		}
		    		case 7: {
                        players.get(i).x = (int)fieldRect.left + (int)fieldRect.width() - (int)(227/imageScale);
                        players.get(i).y = (int)fieldTop + (int)(240/imageScale);	    			
		    			break;
		    		}
		    		case 8: {	
                        players.get(i).x = (int)fieldRect.left + (int)(289/imageScale);  
                        players.get(i).y = (int)fieldTop + (int)(125/imageScale);	    			
                        break;
		    		}
		    		case 9: {           	
                        players.get(i).x = (int)fieldRect.left + (int)fieldRect.width() - (int)(289/imageScale);
                        players.get(i).y = (int)fieldTop + (int)(125/imageScale);	    			
		    			break;
		    		}
		    		case 10: {         	
                        players.get(i).x = fieldCenterX + (int)fieldRect.left;
                        players.get(i).y = (int)fieldTop + (int)(65/imageScale);	    			
		    			break;
		    		}
            	}
		    }
    	}
    	// 4-5-1 places index 5 centred at y 147, indexes 6 and 7 at 310 in at y 214 and indexes 8
    	// and 9 at 176 in at y 170. Index 10 is centred at y 35.
    	if (formasi.equals("4-5-1")) {
		    for (int i = 0; i < players.size(); i++) {
		    	switch (i) {
		    		case 0: {
		            	players.get(i).x = fieldCenterX + (int)fieldRect.left;
		                players.get(i).y = (int)fieldTop + (int)(478/imageScale);	    			
		    			break;
		    		}
		    		case 1: {
		            	players.get(i).x = (int)fieldRect.left + (int)(142/imageScale);
		                players.get(i).y = (int)fieldTop + (int)(322/imageScale);	    			
		    			break;
		    		}
		    		case 2: {
		            	players.get(i).x = (int)fieldRect.left + (int)(290/imageScale);
		                players.get(i).y = (int)fieldTop + (int)(363/imageScale);	    			
		    			break;
		    		}
		    		case 3: {
		            	players.get(i).x = (int)fieldRect.left + (int)fieldRect.width() - (int)(290/imageScale);
		                players.get(i).y = (int)fieldTop + (int)(363/imageScale);	    			
		    			break;
		    		}
		    		case 4: {
		            	players.get(i).x = (int)fieldRect.left + (int)fieldRect.width() - (int)(142/imageScale);
		                players.get(i).y = (int)fieldTop + (int)(322/imageScale);	    			
		    			break;
		    		}
		    		case 5: {
		            	players.get(i).x = fieldCenterX + (int)fieldRect.left;
		                players.get(i).y = (int)fieldTop + (int)(147/imageScale);	    			
		    			break;
		    		}
		    		case 6: {
                        players.get(i).x = (int)fieldRect.left + (int)(310/imageScale);
                        players.get(i).y = (int)fieldTop + (int)(214/imageScale);	    			
		    			break;
		    		}
		    		case 7: {
                        players.get(i).x = (int)fieldRect.left + (int)fieldRect.width() - (int)(310/imageScale);
                        players.get(i).y = (int)fieldTop + (int)(214/imageScale);	    			
		    			break;
		    		}
		    		case 8: {	
                        players.get(i).x = (int)fieldRect.left + (int)(176/imageScale);  
                        players.get(i).y = (int)fieldTop + (int)(170/imageScale);	    			
                        break;
		    		}
		    		case 9: {           	
                        players.get(i).x = (int)fieldRect.left + (int)fieldRect.width() - (int)(176/imageScale);
                        players.get(i).y = (int)fieldTop + (int)(170/imageScale);	    			
		    			break;
		    		}
		    		case 10: {         	
                        players.get(i).x = fieldCenterX + (int)fieldRect.left;
                        players.get(i).y = (int)fieldTop + (int)(35/imageScale);	    			
		    			break;
		    		}
            	}
		    }
    	}
    	
    	// 3-4-3 uses a back three at y 364 (index 1 at 243 from the left, index 2 centred, index 3
    	// at 243 from the right). Wide midfielders 4 and 5 sit at 178 in at y 192, and central
    	// ones 6 and 7 at 310 in at y 240. The front three 8, 10 and 9 are level at y 55.
    	if (formasi.equals("3-4-3")) {
		    for (int i = 0; i < players.size(); i++) {
		    	switch (i) {
		    		case 0: {
		            	players.get(i).x = fieldCenterX + (int)fieldRect.left;
		                players.get(i).y = (int)fieldTop + (int)(478/imageScale);	    			
		    			break;
		    		}
		    		case 1: {
		            	players.get(i).x = (int)fieldRect.left + (int)(243/imageScale);
		                players.get(i).y = (int)fieldTop + (int)(364/imageScale);	    			
		    			break;
		    		}
		    		case 2: {
		            	players.get(i).x = fieldCenterX + (int)fieldRect.left;
		                players.get(i).y = (int)fieldTop + (int)(364/imageScale);	    			
		    			break;
		    		}
		    		case 3: {
		            	players.get(i).x = (int)fieldRect.left + (int)fieldRect.width() - (int)(243/imageScale);
		                players.get(i).y = (int)fieldTop + (int)(364/imageScale);	    			
		    			break;
		    		}
		    		case 4: {
		            	players.get(i).x = (int)fieldRect.left + (int)(178/imageScale);
		                players.get(i).y = (int)fieldTop + (int)(192/imageScale);	    			
		    			break;
		    		}
		    		case 5: {
		            	players.get(i).x = (int)fieldRect.left + (int)fieldRect.width() - (int)(178/imageScale);
		                players.get(i).y = (int)fieldTop + (int)(192/imageScale);	    			
		    			break;
		    		}
		    		case 6: {
                        players.get(i).x = (int)fieldRect.left + (int)(310/imageScale);
                        players.get(i).y = (int)fieldTop + (int)(240/imageScale);	    			
		    			break;
		    		}
		    		case 7: {
                        players.get(i).x = (int)fieldRect.left + (int)fieldRect.width() - (int)(310/imageScale);
                        players.get(i).y = (int)fieldTop + (int)(240/imageScale);	    			
		    			break;
		    		}
		    		case 8: {	
                        players.get(i).x = (int)fieldRect.left + (int)(214/imageScale);  
                        players.get(i).y = (int)fieldTop + (int)(55/imageScale);	    			
                        break;
		    		}
		    		case 9: {           	
                        players.get(i).x = (int)fieldRect.left + (int)fieldRect.width() - (int)(214/imageScale);
                        players.get(i).y = (int)fieldTop + (int)(55/imageScale);	    			
		    			break;
		    		}
		    		case 10: {         	
                        players.get(i).x = fieldCenterX + (int)fieldRect.left;
                        players.get(i).y = (int)fieldTop + (int)(55/imageScale);	    			
		    			break;
		    		}
            	}
		    }
    	}
    	// 3-5-2 matches 3-4-3 for indexes 0 to 7. Indexes 8 and 9 are forwards 330 in at y 55, and
    	// index 10 becomes a centred midfielder at y 147.
    	if (formasi.equals("3-5-2")) {
		    for (int i = 0; i < players.size(); i++) {
		    	switch (i) {
		    		case 0: {
		            	players.get(i).x = fieldCenterX + (int)fieldRect.left;
		                players.get(i).y = (int)fieldTop + (int)(478/imageScale);	    			
		    			break;
		    		}
		    		case 1: {
		            	players.get(i).x = (int)fieldRect.left + (int)(243/imageScale);
		                players.get(i).y = (int)fieldTop + (int)(364/imageScale);	    			
		    			break;
		    		}
		    		case 2: {
		            	players.get(i).x = fieldCenterX + (int)fieldRect.left;
		                players.get(i).y = (int)fieldTop + (int)(364/imageScale);	    			
		    			break;
		    		}
		    		case 3: {
		            	players.get(i).x = (int)fieldRect.left + (int)fieldRect.width() - (int)(243/imageScale);
		                players.get(i).y = (int)fieldTop + (int)(364/imageScale);	    			
		    			break;
		    		}
		    		case 4: {
		            	players.get(i).x = (int)fieldRect.left + (int)(178/imageScale);
		                players.get(i).y = (int)fieldTop + (int)(192/imageScale);	    			
		    			break;
		    		}
		    		case 5: {
		            	players.get(i).x = (int)fieldRect.left + (int)fieldRect.width() - (int)(178/imageScale);
		                players.get(i).y = (int)fieldTop + (int)(192/imageScale);	    			
		    			break;
		    		}
		    		case 6: {
                        players.get(i).x = (int)fieldRect.left + (int)(310/imageScale);
                        players.get(i).y = (int)fieldTop + (int)(240/imageScale);	    			
		    			break;
		    		}
		    		case 7: {
                        players.get(i).x = (int)fieldRect.left + (int)fieldRect.width() - (int)(310/imageScale);
                        players.get(i).y = (int)fieldTop + (int)(240/imageScale);	    			
		    			break;
		    		}
		    		case 8: {	
                        players.get(i).x = (int)fieldRect.left + (int)(330/imageScale);  
                        players.get(i).y = (int)fieldTop + (int)(55/imageScale);	    			
                        break;
		    		}
		    		case 9: {           	
                        players.get(i).x = (int)fieldRect.left + (int)fieldRect.width() - (int)(330/imageScale);
                        players.get(i).y = (int)fieldTop + (int)(55/imageScale);	    			
		    			break;
		    		}
		    		case 10: {         	
                        players.get(i).x = fieldCenterX + (int)fieldRect.left;
                        players.get(i).y = (int)fieldTop + (int)(147/imageScale);	    			
		    			break;
		    		}
            	}
		    }
    	}
    	// 2-3-5 has only indexes 1 and 2 at the back, 300 in at y 400. Index 3 is centred at y
    	// 282, indexes 4 and 6 are 221 in at y 245 and index 5 is centred at y 148. Indexes 7 and
    	// 8 are 224 in at y 127, and indexes 9 and 10 are 332 in at y 58. Index order here is not
    	// left to right.
    	if (formasi.equals("2-3-5")) {
		    for (int i = 0; i < players.size(); i++) {
		    	switch (i) {
		    		case 0: {
		            	players.get(i).x = fieldCenterX + (int)fieldRect.left;
		                players.get(i).y = (int)fieldTop + (int)(478/imageScale);	    			
		    			break;
		    		}
		    		case 1: {
		            	players.get(i).x = (int)fieldRect.left + (int)(300/imageScale);
		                players.get(i).y = (int)fieldTop + (int)(400/imageScale);	    			
		    			break;
		    		}
		    		case 2: {
		            	players.get(i).x = (int)fieldRect.left + (int)fieldRect.width() - (int)(300/imageScale); 
		                players.get(i).y = (int)fieldTop + (int)(400/imageScale);	    			
		    			break;
		    		}
		    		case 3: {
		            	players.get(i).x = fieldCenterX + (int)fieldRect.left;
		                players.get(i).y = (int)fieldTop + (int)(282/imageScale);	    			
		    			break;
		    		}
		    		case 4: {
		            	players.get(i).x = (int)fieldRect.left + (int)(221/imageScale);
		                players.get(i).y = (int)fieldTop + (int)(245/imageScale);	    			
		    			break;
		    		}
		    		case 5: {
		            	players.get(i).x = fieldCenterX + (int)fieldRect.left;
		                players.get(i).y = (int)fieldTop + (int)(148/imageScale);	    			
		    			break;
		    		}
		    		case 6: {
                        players.get(i).x = (int)fieldRect.left + (int)fieldRect.width() - (int)(221/imageScale);
                        players.get(i).y = (int)fieldTop + (int)(245/imageScale);	    			
		    			break;
		    		}
		    		case 7: {
                        players.get(i).x = (int)fieldRect.left + (int)(224/imageScale);
                        players.get(i).y = (int)fieldTop + (int)(127/imageScale);	    			
		    			break;
		    		}
		    		case 8: {	
                        players.get(i).x = (int)fieldRect.left + (int)fieldRect.width() - (int)(224/imageScale);  
                        players.get(i).y = (int)fieldTop + (int)(127/imageScale);	    			
                        break;
		    		}
		    		case 9: {           	
                        players.get(i).x = (int)fieldRect.left + (int)(332/imageScale);
                        players.get(i).y = (int)fieldTop + (int)(58/imageScale);	    			
		    			break;
		    		}
		    		case 10: {         	
                        players.get(i).x = (int)fieldRect.left + (int)fieldRect.width() - (int)(332/imageScale);
                        players.get(i).y = (int)fieldTop + (int)(58/imageScale);	    			
		    			break;
		    		}
            	}
		    }
    	}
    	// 3-5-1-1 keeps the back three. Indexes 4 and 6 sit 289 in at y 192, index 5 is centred at
    	// y 236, and indexes 7 and 8 are 178 in at y 147. Index 9 is centred at y 126 behind index
    	// 10, centred at y 30. The extra parentheses do not change the values.
    	if (formasi.equals("3-5-1-1")) {
		    for (int i = 0; i < players.size(); i++) {
		    	switch (i) {
		    		case 0: {
		            	players.get(i).x = fieldCenterX + (int)fieldRect.left;
		                players.get(i).y = (int)fieldTop + (int)(478/imageScale);	    			
		    			break;
		    		}
		    		case 1: {
		            	players.get(i).x = (int)fieldRect.left + (int)(243/imageScale);
		                players.get(i).y = (int)fieldTop + (int)(364/imageScale);	    			
		    			break;
		    		}
		    		case 2: {
		            	players.get(i).x = fieldCenterX + (int)fieldRect.left;
		                players.get(i).y = (int)fieldTop + (int)(364/imageScale);	    			
		    			break;
		    		}
		    		case 3: {
		            	players.get(i).x = (int)fieldRect.left + ((int)fieldRect.width() - (int)(243/imageScale));
		                players.get(i).y = (int)fieldTop + (int)(364/imageScale);	    			
		    			break;
		    		}
		    		case 4: {
		            	players.get(i).x = (int)fieldRect.left + (int)(289/imageScale);
		                players.get(i).y = (int)fieldTop + (int)(192/imageScale);	    			
		    			break;
		    		}
		    		case 5: {
		            	players.get(i).x = fieldCenterX + (int)fieldRect.left;
		                players.get(i).y = (int)fieldTop + (int)(236/imageScale);	    			
		    			break;
		    		}
		    		case 6: {
                        players.get(i).x = (int)fieldRect.left + ((int)fieldRect.width() - (int)(289/imageScale));
                        players.get(i).y = (int)fieldTop + (int)(192/imageScale);	    			
		    			break;
		    		}
		    		case 7: {
                        players.get(i).x = (int)fieldRect.left + (int)(178/imageScale);
                        players.get(i).y = (int)fieldTop + (int)(147/imageScale);	    			
		    			break;
		    		}
		    		case 8: {	
                        players.get(i).x = (int)fieldRect.left + ((int)fieldRect.width() - (int)(178/imageScale));  
                        players.get(i).y = (int)fieldTop + (int)(147/imageScale);	    			
                        break;
		    		}
		    		case 9: {           	
                        players.get(i).x = fieldCenterX + (int)fieldRect.left;
                        players.get(i).y = (int)fieldTop + (int)(126/imageScale);	    			
		    			break;
		    		}
		    		case 10: {         	
                        players.get(i).x = fieldCenterX + (int)fieldRect.left;
                        players.get(i).y = (int)fieldTop + (int)(30/imageScale);	    			
		    			break;
		    		}
            	}
		    }
    	}
    	
    	// 5-3-2 uses a back five: indexes 1 and 2 at 134 in at y 324, indexes 3 and 4 at 266 in at
    	// y 349, and index 5 centred at y 365. Indexes 6 and 7 are 222 in at y 192 and index 8 is
    	// centred at y 216. Indexes 9 and 10 are 333 in at y 60.
    	if (formasi.equals("5-3-2")) {
		    for (int i = 0; i < players.size(); i++) {
		    	switch (i) {
		    		case 0: {
		            	players.get(i).x = fieldCenterX + (int)fieldRect.left;
		                players.get(i).y = (int)fieldTop + (int)(478/imageScale);	    			
		    			break;
		    		}
		    		case 1: {
		            	players.get(i).x = (int)fieldRect.left + (int)(134/imageScale);
		                players.get(i).y = (int)fieldTop + (int)(324/imageScale);	    			
		    			break;
		    		}
		    		case 2: {
		            	players.get(i).x = (int)fieldRect.left + (int)fieldRect.width() - (int)(134/imageScale);
		                players.get(i).y = (int)fieldTop + (int)(324/imageScale);	    			
		    			break;
		    		}
		    		case 3: {
		            	players.get(i).x = (int)fieldRect.left + (int)(266/imageScale);
		                players.get(i).y = (int)fieldTop + (int)(349/imageScale);	    			
		    			break;
		    		}
		    		case 4: {
		            	players.get(i).x = (int)fieldRect.left + (int)fieldRect.width() - (int)(266/imageScale);
		                players.get(i).y = (int)fieldTop + (int)(349/imageScale);	    			
		    			break;
		    		}
		    		case 5: {
		            	players.get(i).x = fieldCenterX + (int)fieldRect.left;
		                players.get(i).y = (int)fieldTop + (int)(365/imageScale);	    			
		    			break;
		    		}
		    		case 6: {
                        players.get(i).x = (int)fieldRect.left + (int)(222/imageScale);
                        players.get(i).y = (int)fieldTop + (int)(192/imageScale);	    			
		    			break;
		    		}
		    		case 7: {
                        players.get(i).x = (int)fieldRect.left + ((int)fieldRect.width() - (int)(222/imageScale));
                        players.get(i).y = (int)fieldTop + (int)(192/imageScale);	    			
		    			break;
		    		}
		    		case 8: {	
                        players.get(i).x = fieldCenterX + (int)fieldRect.left;
                        players.get(i).y = (int)fieldTop + (int)(216/imageScale);	    			
                        break;
		    		}
		    		case 9: {           	
                        players.get(i).x = (int)fieldRect.left + (int)(333/imageScale);
                        players.get(i).y = (int)fieldTop + (int)(60/imageScale);
		    			break;
		    		}
		    		case 10: {         	
                        players.get(i).x = (int)fieldRect.left + ((int)fieldRect.width() - (int)(333/imageScale));
                        players.get(i).y = (int)fieldTop + (int)(60/imageScale);	    			
		    			break;
		    		}
            	}
		    }
    	}
    	// 5-4-1 keeps the 5-3-2 back five. Indexes 6 and 7 sit at 189 in at y 170 and indexes 8
    	// and 9 at 308 in at y 193. Index 10 is the lone striker, centred at y 60.
    	if (formasi.equals("5-4-1")) {
		    for (int i = 0; i < players.size(); i++) {
		    	switch (i) {
		    		case 0: {
		            	players.get(i).x = fieldCenterX + (int)fieldRect.left;
		                players.get(i).y = (int)fieldTop + (int)(478/imageScale);	    			
		    			break;
		    		}
		    		case 1: {
		            	players.get(i).x = (int)fieldRect.left + (int)(134/imageScale);
		                players.get(i).y = (int)fieldTop + (int)(324/imageScale);	    			
		    			break;
		    		}
		    		case 2: {
		            	players.get(i).x = (int)fieldRect.left + (int)fieldRect.width() - (int)(134/imageScale);
		                players.get(i).y = (int)fieldTop + (int)(324/imageScale);	    			
		    			break;
		    		}
		    		case 3: {
		            	players.get(i).x = (int)fieldRect.left + (int)(266/imageScale);
		                players.get(i).y = (int)fieldTop + (int)(349/imageScale);	    			
		    			break;
		    		}
		    		case 4: {
		            	players.get(i).x = (int)fieldRect.left + (int)fieldRect.width() - (int)(266/imageScale);
		                players.get(i).y = (int)fieldTop + (int)(349/imageScale);	    			
		    			break;
		    		}
		    		case 5: {
		            	players.get(i).x = fieldCenterX + (int)fieldRect.left;
		                players.get(i).y = (int)fieldTop + (int)(365/imageScale);	    			
		    			break;
		    		}
		    		case 6: {
                        players.get(i).x = (int)fieldRect.left + (int)(189/imageScale);
                        players.get(i).y = (int)fieldTop + (int)(170/imageScale);	    			
		    			break;
		    		}
		    		case 7: {
                        players.get(i).x = (int)fieldRect.left + ((int)fieldRect.width() - (int)(189/imageScale));
                        players.get(i).y = (int)fieldTop + (int)(170/imageScale);	    			
		    			break;
		    		}
		    		case 8: {	
                        players.get(i).x = (int)fieldRect.left + (int)(308/imageScale);
                        players.get(i).y = (int)fieldTop + (int)(193/imageScale);	    			
                        break;
		    		}
		    		case 9: {           	
                        players.get(i).x = (int)fieldRect.left + (int)fieldRect.width() - (int)(308/imageScale);
                        players.get(i).y = (int)fieldTop + (int)(193/imageScale);
		    			break;
		    		}
		    		case 10: {         	
                        players.get(i).x = fieldCenterX + (int)fieldRect.left;
                        players.get(i).y = (int)fieldTop + (int)(60/imageScale);	    			
		    			break;
		    		}
            	}
		    }
    	}

    	// 3-6-1 keeps the back three. Indexes 4 and 5 sit at 312 in at y 236, indexes 6 and 7 at
    	// 178 in at y 192, and indexes 8 and 9 at 287 in at y 120. Index 10 is centred at y 60.
    	if (formasi.equals("3-6-1")) {
		    for (int i = 0; i < players.size(); i++) {
		    	switch (i) {
		    		case 0: {
		            	players.get(i).x = fieldCenterX + (int)fieldRect.left;
		                players.get(i).y = (int)fieldTop + (int)(478/imageScale);	    			
		    			break;
		    		}
		    		case 1: {
		            	players.get(i).x = (int)fieldRect.left + (int)(243/imageScale);
		                players.get(i).y = (int)fieldTop + (int)(364/imageScale);	    			
		    			break;
		    		}
		    		case 2: {
		            	players.get(i).x = fieldCenterX + (int)fieldRect.left;
		                players.get(i).y = (int)fieldTop + (int)(364/imageScale);	    			
		    			break;
		    		}
		    		case 3: {
		            	players.get(i).x = (int)fieldRect.left + ((int)fieldRect.width() - (int)(243/imageScale));
		                players.get(i).y = (int)fieldTop + (int)(364/imageScale);	    			
		    			break;
		    		}
		    		case 4: {
		            	players.get(i).x = (int)fieldRect.left + (int)(312/imageScale);
		                players.get(i).y = (int)fieldTop + (int)(236/imageScale);	    			
		    			break;
		    		}
		    		case 5: {
		            	players.get(i).x = (int)fieldRect.left + ((int)fieldRect.width() - (int)(312/imageScale));
		                players.get(i).y = (int)fieldTop + (int)(236/imageScale);	    			
		    			break;
		    		}
		    		case 6: {
                        players.get(i).x = (int)fieldRect.left + (int)(178/imageScale);
                        players.get(i).y = (int)fieldTop + (int)(192/imageScale);	    			
		    			break;
		    		}
		    		case 7: {
                        players.get(i).x = (int)fieldRect.left + ((int)fieldRect.width() - (int)(178/imageScale));
                        players.get(i).y = (int)fieldTop + (int)(192/imageScale);	    			
		    			break;
		    		}
		    		case 8: {	
                        players.get(i).x = (int)fieldRect.left + (int)(287/imageScale);
                        players.get(i).y = (int)fieldTop + (int)(120/imageScale);	    			
                        break;
		    		}
		    		case 9: {           	
                        players.get(i).x = (int)fieldRect.left + (int)fieldRect.width() - (int)(287/imageScale);
                        players.get(i).y = (int)fieldTop + (int)(120/imageScale);
		    			break;
		    		}
		    		case 10: {         	
                        players.get(i).x = fieldCenterX + (int)fieldRect.left;
                        players.get(i).y = (int)fieldTop + (int)(60/imageScale);	    			
		    			break;
		    		}
            	}
		    }
    	}
    	// 3-4-2-1 matches 3-6-1 for indexes 0 to 7. Indexes 8 and 9 move up to 265 in at y 65, and
    	// index 10 is centred at y 40.
    	if (formasi.equals("3-4-2-1")) {
		    for (int i = 0; i < players.size(); i++) {
		    	switch (i) {
		    		case 0: {
		            	players.get(i).x = fieldCenterX + (int)fieldRect.left;
		                players.get(i).y = (int)fieldTop + (int)(478/imageScale);	    			
		    			break;
		    		}
		    		case 1: {
		            	players.get(i).x = (int)fieldRect.left + (int)(243/imageScale);
		                players.get(i).y = (int)fieldTop + (int)(364/imageScale);	    			
		    			break;
		    		}
		    		case 2: {
		            	players.get(i).x = fieldCenterX + (int)fieldRect.left;
		                players.get(i).y = (int)fieldTop + (int)(364/imageScale);	    			
		    			break;
		    		}
		    		case 3: {
		            	players.get(i).x = (int)fieldRect.left + (int)fieldRect.width() - (int)(243/imageScale);
		                players.get(i).y = (int)fieldTop + (int)(364/imageScale);	    			
		    			break;
		    		}
		    		case 4: {
		            	players.get(i).x = (int)fieldRect.left + (int)(312/imageScale);
		                players.get(i).y = (int)fieldTop + (int)(236/imageScale);	    			
		    			break;
		    		}
		    		case 5: {
		            	players.get(i).x = (int)fieldRect.left + (int)fieldRect.width() - (int)(312/imageScale);
		                players.get(i).y = (int)fieldTop + (int)(236/imageScale);	    			
		    			break;
		    		}
		    		case 6: {
                        players.get(i).x = (int)fieldRect.left + (int)(178/imageScale);
                        players.get(i).y = (int)fieldTop + (int)(192/imageScale);	    			
		    			break;
		    		}
		    		case 7: {
                        players.get(i).x = (int)fieldRect.left + (int)fieldRect.width() - (int)(178/imageScale);
                        players.get(i).y = (int)fieldTop + (int)(192/imageScale);	    			
		    			break;
		    		}
		    		case 8: {	
                        players.get(i).x = (int)fieldRect.left + (int)(265/imageScale);
                        players.get(i).y = (int)fieldTop + (int)(65/imageScale);	    			
                        break;
		    		}
		    		case 9: {           	
                        players.get(i).x = (int)fieldRect.left + (int)fieldRect.width() - (int)(265/imageScale);
                        players.get(i).y = (int)fieldTop + (int)(65/imageScale);
		    			break;
		    		}
		    		case 10: {         	
                        players.get(i).x = fieldCenterX + (int)fieldRect.left;
                        players.get(i).y = (int)fieldTop + (int)(40/imageScale);	    			
		    			break;
		    		}
            	}
		    }
    	}
    	
    	// Runs for every name, listed or not, so any setFormation call ends custom mode and
    	// repaints.
    	this.formationCustomized = false;
    	this.invalidate();
    }
    
    //hit test: point strictly inside rectangle
    public boolean containsPoint(float pX, float pY, Rect r) {
        // The test is strict, so a point on the edge is outside. For a rect with left 10 and width
        // 20, x 10 and x 30 fail and x 11 passes.
        if (pX > r.left && (pX < r.left + r.width()) && pY > r.top && (pY < r.top + r.height())) {
            return true;
        }
        return false;
    }

    //overlap test for two rectangles
    public boolean intersects(Rect r, Rect r1) {
        // Overlap of two rectangles on both axes with strict comparisons, so rectangles that only
        // share an edge do not intersect.
        return (r1.left < r.left + r.width() && r1.left + r1.width() > r.left && r1.top < r.top + r.height() && r1.top + r1.height() > r.top);
    }

    /**
     * A gesture runs DOWN → MOVE* → UP. DOWN picks the slot under the finger. MOVE makes the slot
     * follow the finger once 300 ms have passed. UP either reports a tap, empties a slot dropped
     * on the bin, or, after a real move, may ask for a custom formation name. Returning true for
     * DOWN is what makes the later MOVE and UP events arrive.
     */
    @Override public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
        	case MotionEvent.ACTION_DOWN: {
                touchDownTime = System.currentTimeMillis();
                touchDownPoint = new Point((int)event.getX(), (int)event.getY());
		        // Scans in index order and stops at the first hit, so where shirts overlap the
		        // lower index is grabbed.
		        if (players.size() > 0) {
	    			for (int i = 0; i < players.size(); i++) {
	                	int	halfPlayerWidth = playerWidth / 2;
	                	int	halfPlayerHeight = playerHeight / 2;
	                    Rect playerBounds = new Rect(players.get(i).x - halfPlayerWidth, players.get(i).y - halfPlayerHeight, playerWidth + players.get(i).x - halfPlayerWidth, playerHeight + players.get(i).y - halfPlayerHeight);
	                    if (containsPoint(event.getX(), event.getY(), playerBounds)) {
	                        dragStartX = players.get(i).x;
	                        dragStartY = players.get(i).y;
	                        draggedPlayer = players.get(i);
	                        draggedIndex = i;
		        	        break;
	                    }
	    			}
		        }
		        // A tap on the banner opens sponsorClickUrl only when the URL is non-empty, the
		        // network is available and some activity can handle the link. Offline, a toast is
		        // shown instead. The check runs even when a slot was grabbed by the same touch.
		        if (sponsorBitmap != null) {
			        if (containsPoint(event.getX(), event.getY(), sponsorRect)) {
			        	if (sponsorClickUrl.length() > 0) {
			    	    	if (AppUtils.isNetworkAvailable(context)) {
			    	    		Uri webpage = Uri.parse(sponsorClickUrl);
			    	    		Intent	openUrl = new Intent(Intent.ACTION_VIEW, webpage);
			    	    		if (openUrl.resolveActivity(context.getPackageManager()) != null) {
			    	    			context.startActivity(openUrl);
			    	    		}
			    	    	}		
			    	    	else {
			    				String msg = "Cannot perform this action in offline mode. Please go online";
			    				AppUtils.showShortToast(msg, context);
			    	    	}		
			        	}
			        }		        	
		        }
        		break;
			}
            case MotionEvent.ACTION_MOVE: {
                	if (draggedPlayer != null) {
			            long elapsedTime = System.currentTimeMillis() - touchDownTime;
			            // Holding under 300 ms does not move the slot, so quick taps never shift a
			            // player. After that, the slot centre jumps to the finger position.
			            if (elapsedTime > 300) {
			                draggedPlayer.x = (int)event.getX();
			                draggedPlayer.y = (int)event.getY();
			                invalidate();
			            }
            		}
            	break;
            }
            case MotionEvent.ACTION_UP: {
	            if (draggedPlayer != null) {
		                // Under 300 ms counts as a tap on whatever slot was grabbed, empty or
		                // filled, and is reported with its index.
		                if (System.currentTimeMillis() - touchDownTime < 300) {
	                	if (playerTapListener != null) playerTapListener.onPlayerTapped(draggedIndex, players);
	                } else {
	                    // This rectangle starts at the slot's centre rather than at its corner, so
	                    // it extends down and right from the drop point.
	                    Rect playerBounds = new Rect(draggedPlayer.x, draggedPlayer.y, playerWidth + draggedPlayer.x, playerHeight + draggedPlayer.y);
	                    // A drop on the bin empties the slot and moves it back to where the drag
	                    // started, so the empty ring reappears in its formation place.
	                    if (intersects(playerBounds, binRect)) {
		                        if (draggedPlayer.filled) {
	                        	draggedPlayer.filled = false;
		                       }

	                        draggedPlayer.x = dragStartX;
	                        draggedPlayer.y = dragStartY;
	                        invalidate();
	                    } else {
	                    	// When not dropped on the bin, the slot stays where it was released.
	                    	touchPoint = new Point( (int)event.getX(), (int)event.getY());
	    	                // Find the length of the vector
	    	                double dt = Math.sqrt(Math.pow(touchDownPoint.x - touchPoint.x, 2) + Math.pow(touchDownPoint.y - touchPoint.y, 2));
	    	                // Movement of more than 8 pixels counts as a real move. For example,
	    	                // from (100, 100) to (105, 106) the distance is about 7.8, so no
	    	                // dialog opens. The dialog opens only while no custom name has been
	    	                // accepted.
	    	                if (dt > 8) {
	    	                	if (formationCustomized == false) showFormationDialog();
	    	                }
	                    }
	                }
            	}
	            // Cleared for every UP, even when no slot was grabbed, so the next gesture starts
	            // fresh.
	            draggedPlayer = null;
	            draggedIndex = -1;

            	break;
            
            }
            default:
            	// Other actions, such as CANCEL, return false. A cancelled gesture clears the
            	// drag state first.
            	if (event.getAction() == MotionEvent.ACTION_CANCEL) {
            		draggedPlayer = null;
            		draggedIndex = -1;
            	}
            	return false;
        }
        return true; // indicate event was handled
    }
    
	
    /**
     * Asks for a custom formation name after the user moves a player. The input formats digits as
     * dashed groups; OK accepts only digits that sum to ten, and Cancel restores the formation in
     * use before the dialog. The dialog cannot be dismissed by tapping outside or pressing back.
     */
    void    showFormationDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setCancelable(false);

        final EditText input = new EditText(context);        	
       	// Only the digits 1 to 9 can be typed, so a zero line cannot be entered.
       	input.setKeyListener(DigitsKeyListener.getInstance("123456789"));
       	input.requestFocus();
       	InputFilter[] inputFilters = new InputFilter[1]; 
       	// Seven characters fit four digits with their three dashes, as in 4-4-1-1.
       	inputFilters[0] = new InputFilter.LengthFilter(7); //accept only 7 characters
       	input.setFilters(inputFilters);
        // After each insertion the watcher rebuilds the text with a dash after every digit, and
        // after a deletion it trims a trailing dash. Its own setText calls re-enter onTextChanged,
        // and the updating flag makes those nested calls return at once.
        input.addTextChangedListener(new TextWatcher() {

            // text length before the change
            int previousLength = 0;

            // flag to make sure that any update to the field won't end in already updating, not closing the loop 
            boolean updating;

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) 
            {
                // Records the length before the edit so onTextChanged can tell insertion from
                // deletion.
                previousLength = input.getText().toString().length();
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) 
            {
            	try
            	{
                    // return if already updating
                    if(updating) return; // this prevents an loop

                    // not updating? set as update 
                    updating = true;

                    String input2 = s.toString();
                    input2 = input.getText().toString();
                    // On growth, dashes are removed and re-added between digits. Typing 2 after
                    // "4-4-" gives raw "4-4-2"; the loop builds "4-4-2-" and the substring trims
                    // it to "4-4-2". The cursor is moved to the end.
                    if (previousLength < input2.length())
                    {
                        // put a dash after every digit
                        input2 = input2.replace("-", "");
                        char[] digits = input2.toCharArray();
                        String formattedInput = "";
                        for (char c : digits)
                        {
                        	formattedInput += c + "-";
                        }
                        formattedInput = formattedInput.substring(0, formattedInput.length()-1);
                        input.setText(formattedInput);
                        input.setSelection(formattedInput.length());
                        return;

                    }else if (previousLength>input2.length())
                    {
                    	// drop a trailing dash after a deletion
                    	String phoneNumber = input.getText().toString();
                        // On deletion, a trailing dash is removed. Deleting the 2 from "4-4-2"
                        // leaves "4-4-", which becomes "4-4".
                        if (phoneNumber.endsWith("-"))
                        {
                        	phoneNumber = phoneNumber.substring(0, phoneNumber.length()-1);
                          input.setText(phoneNumber);
                          input.setSelection(phoneNumber.length());
                        }  
                    }
                }catch (Exception ex)
                {}
            }

            @Override
            public void afterTextChanged(Editable s) 
            {
                // Runs after every change, including the nested one from setText, so the next user
                // edit is formatted again.
                updating = false;
            }
        });

        builder.setTitle("Enter your custom formation name");
        builder.setMessage("Only numbers allowed");
        builder.setView(input);

        builder.setPositiveButton("OK", null); // Set up positive button, but do not provide a listener, so we can check the string before dismissing the dialogue

        // Remembers the formation in use before the dialog, so Cancel can put the slots back into
        // that layout.
        final String formasi = formation;
        // Cancel resets slot positions through setFormation, which also clears custom mode, then
        // hides the keyboard. The dialog closes on its own.
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
           	 formationCustomized = false;
           	 setFormation(formasi); //reset to original

             ((InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(input.getWindowToken(), 0);
        	}
        });

        // Create the dialogue
        final AlertDialog dialog = builder.create();
        // Display the dialogue
        dialog.show();
        // Override the dialogue's positive button after showing it
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            // Because this listener is set on the button after show(), a click does not close the
            // dialog automatically. It stays open until the input is valid.
            @Override
            public void onClick(View v) {

                // Check if empty text
                String text = input.getText().toString();
                if (text.length() == 0) {
               	 AppUtils.showShortToast("Invalid formation. Please use a 10 players formation ex: 4-4-2", context);
                } else {
                	// Adds the digits after removing the dashes. "4-3-3" sums to 10 and is
                	// accepted; "4-4-3" sums to 11 and shows the toast.
                	char[] fm = text.replace("-", "").toCharArray();
                	int	total = 0;
                	for (char c : fm) {
                		if (Character.isDigit(c)) {
                			total += Integer.parseInt(c + "");
                		}
                	}
                	
                	if (total == 10) {
                		text = input.getText().toString();
                		// A trailing dash is trimmed before the text becomes the label.
                		if (text.endsWith("-")) text = text.substring(0, text.length()-1);                		
                		
	               	 	// The accepted name replaces only the label; setFormation is not called,
	               	 	// so the slots stay where the user dragged them. Custom mode then stops
	               	 	// later moves from reopening the dialog.
	               	 	formation = text;
	                	invalidate();
	                	formationCustomized = true;
	                    ((InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(input.getWindowToken(), 0);
	                    dialog.dismiss();
                	}
                	else {
                    	AppUtils.showShortToast("Invalid formation. Please use a 10 players formation ex: 4-4-2", context);
                	}
                }
            }
        });
	 }
	
    /**
     * Downloads the sponsor image from the URL passed to execute on a background thread and hands
     * it to onImageLoaded on the UI thread. clickUrl is the base for the one impression request
     * sent after the first successful image.
     */
    public class BackgroundImageTask extends AsyncTask {
    	private WeakReference<Context> contextRef;
    	String clickUrl;
    	@Override
        protected Object doInBackground(Object[] params) {
            return loadImage((String[])params);
        }
        @Override
        protected void onPostExecute(Object result) {
            onImageLoaded((Bitmap) result);
        }
    	public BackgroundImageTask(Context cxt, String _clickUrl) {
    		contextRef = new WeakReference<Context>(cxt);
    		clickUrl = _clickUrl;
    	}
        
        /**
         * Only params[0] is used. An I/O failure returns null, and the stream is closed even when
         * decoding throws.
         */
        protected Bitmap loadImage(String... params) {
    		String theUrl = params[0];
    		Bitmap	result = null;
    		try 
    		{         
				InputStream in = new URL(theUrl).openStream();
				try { result = BitmapFactory.decodeStream (in); }
				finally { in.close(); }
	        } 
			catch (IOException e) { }			 
        	return result;
        }

	    protected void onImageLoaded(Bitmap bitmap) {
	        // A null result, from a failed download or an undecodable image, leaves any earlier
	        // banner in place and sends nothing.
	        if (bitmap == null) return;
        	sponsorBitmap = bitmap;
        	// The impression URL appends imp, os, team code and package name as further query
        	// parameters. impressionSent makes this happen at most once per view.
        	if (clickUrl.length() > 0 && impressionSent == 0) {
        		String impUrl = clickUrl + "&imp=yes&os=android&tc=" + AppConfig.teamCode + "&advid=" + AppConfig.packageName;
        		
            	new HttpUtil.RequestTask(contextRef.get()).execute(new String[]{impUrl, AppConfig.teamCode});
            	impressionSent = 1;
        	}
	        invalidate();
	    }
	}

	
	/**
	 * Builds the ad request from AppConfig values, runs it through ApiClient on a background
	 * thread, and passes the JSON to parseAd on the UI thread. contextRef is weak, so the image
	 * task created from it may receive null if the context has been collected.
	 */
	class AdLoadTask extends AsyncTask {
		final String	adUrl = AppConfig.baseUrl + "mobilerequestad.aspx";
    	private WeakReference<Context> contextRef;
    	public AdLoadTask(Context cxt) {
    		contextRef = new WeakReference<Context>(cxt);
    	}
    	@Override
        protected Object doInBackground(Object[] params) {
            return requestAd((Void[])params);
        }
        @Override
        protected void onPostExecute(Object result) {
        	parseAd((JSONObject) result);
        }
        protected JSONObject requestAd(Void ... voids)
        {
            ApiClient	api = new ApiClient();
        	JSONObject	result = null;

        	try {
        		// Only the device model is URL-encoded; the other values are appended as they are.
        		String url_content = "?key=" + AppConfig.apiKey + "&id=" + AppConfig.clientId + "&os=android&tzone=" + AppConfig.userAgent + "&ad=fieldbanner&advid=" + AppConfig.packageName + "&dmodel=" + URLEncoder.encode(AppConfig.deviceModel, "UTF-8") + "&vcode=" + AppConfig.versionCode;

           		// The full URL, the team code and the "fieldbanner" slot name go to ApiClient. Any
           		// exception, including encoding errors, leaves the result null, and parseAd then
           		// returns at once.
           		result = api.requestAd(adUrl + url_content, AppConfig.teamCode, "fieldbanner");

        	}
        	catch (Exception ex)
        	{
        		ex.printStackTrace();
        		Log.i("TAG", ex.toString());
        	}
        	return result;
        }
        
	    /**
	     * Reads the "adobject" array. Each element overwrites img, url1, url2 and the sponsor
	     * setting, so when there are several, the last one wins. Any JSON error is swallowed and
	     * leaves the banner state as it was.
	     */
	    protected void parseAd(JSONObject jsonObj) {
	        if (jsonObj == null) return;
			try
			{
	    		ArrayList<String>	adData = new ArrayList<String>();
				JSONArray parts = jsonObj.getJSONArray("adobject"); 
				int	i = 0;
				
				String img = "", url_open = "", redirecturl = "";
				for (i = 0 ; i < parts.length() ; i++) { 
					JSONObject json_data = parts.getJSONObject(i);
					img = json_data.getString("img");
					url_open = json_data.getString("url1");
					redirecturl = json_data.getString("url2");
					
					// A missing "insave" field means "yes", so the banner is allowed in saved
					// images by default.
					if (json_data.has("insave")) {
						showSponsorSetting = json_data.getString("insave");
					}
					else showSponsorSetting = "yes";
				}
				
				// With a non-empty image URL, url2 becomes the tap target, and url1 becomes the
				// base of the impression request in the image task. An empty array leaves img
				// empty, so nothing loads.
				if (img.length() > 0) {
					sponsorClickUrl = redirecturl;
					new BackgroundImageTask(contextRef.get(), url_open).execute(new String[]{img});

				}
			} catch (Exception ex)
			{
			}
		}
	}
	
	/**
	 * Replaces any earlier listener. Passing null turns tap reporting off.
	 */
	public	void	setOnPlayerTapped(OnPlayerTappedListener listener) {
		playerTapListener = listener;
	}
}
