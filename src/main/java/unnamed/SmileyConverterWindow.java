/*
 * Runs a fixed-size converter window in which the user picks items from categories, sets the
 * machine controls, pulls a lever and then watches an animated result on a sprite Stage inside a
 * JFrame. The constructor builds every sprite from the object-table Protocol. Afterwards the flow
 * is driven by "/doconvert" applet commands arriving in handle and by sprite click commands
 * arriving in actionPerformed: choose and remove edit selectedTypes and chosenCounts and rebuild
 * both lists, nextStep slides the machine in and arms the lever, and the lever sends
 * SF_CONVERTER_END. When startProcessing receives the end protocol it fills pipeTypes and endType,
 * then a chain of named Platform timers shows the pipes, ejects them one by one, requests the
 * payout and shows the result overlay. close cancels those timers and unregisters every listener
 * the constructor added.
 */
package unnamed;

import ani.AlignmentPoint;
import ani.AnimationStep;
import ani.GroupSprite;
import ani.Sprite;
import ani.Stage;
import ani.TextPanelSprite;
import ani.layout.MultiLayout;
import ani.layout.Orientation;

import base.AppletCommandObserver;
import base.GroupChat;
import base.KImage;
import base.TextPanel;
import base.TextPanelScrollbar;
import base.module.Protocol;
import base.smileyfeatures.SFConverter$ArrayOutOfBoundsException;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Frame;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.awt.image.ImageObserver;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.JFrame;
import javax.swing.JScrollBar;

/**
 * One instance serves as applet-command observer, window listener, stage action listener,
 * connection property listener and scrollbar adjustment listener; the constructor registers it
 * with each source and close removes the chat, property and window registrations again.
 */
public class SmileyConverterWindow implements AppletCommandObserver,
        WindowListener, ActionListener, PropertyChangeListener, AdjustmentListener {
    /**
     * Sprite ids and resource paths; every sprite is later found again through stage.getSprite
     * with these ids, so an id must stay unique on the stage and match between the code that
     * creates a sprite and the code that looks it up.
     */
    private static final String SFE_ReconnectBoxId = "reconnectBox";
    private static final String SFE_ReconnectOverlayId = "reconnectOverlay";
    /**
     * The three paths containing "alwayscopy" are the only images loaded through loadImageCopy;
     * all other images here go through loadImage, which returns the cached or still-loading shared
     * KImage.
     */
    private static final String SFE_StartArmImage = "pics/features/converter/startarm.gif";
    private static final String SFE_StartArmHoverImage = "pics/features/converter/startarm_hover.gif";
    private static final String SFE_StartArmEngagedImage = "pics/features/converter/startarm_engaged...alwayscopy.gif";
    private static final String SFE_PipeStartImage = "pics/features/converter/pipe_start...alwayscopy.gif";
    private static final String SFE_PipeProcessingImage = "pics/features/converter/pipe_processing.gif";
    private static final String SFE_PipeOutputImage = "pics/features/converter/pipe_ouput...alwayscopy.gif";
    private static final String SFE_PanelsBackGroundImage = "pics/features/converter/converter_panelsbg.jpg";
    private static final String SFE_StopImage = "pics/features/converter/stop.gif";
    private static final String SFE_StopHoverImage = "pics/features/converter/stop_hover.gif";
    private static final String SFE_StopDisabledImage = "pics/features/converter/stop_disabled.gif";
    private static final String SFE_PanelBackgroundImage = "pics/features/converter/inputoutputbox_cc.gif";
    private static final String SFE_StartFlashImage = "pics/features/converter/start_blink.gif";
    /**
     * Relative icon prefix used inside text-panel markup by appendAddButton, so it carries no
     * "pics/" folder like the sprite image paths above.
     */
    private static final String SFE_SmallIconsPath = "features/converter/";

    /**
     * Sounds are fetched once in the constructor through chat.getSound and later played or stopped
     * by the same path through playSound and stopSound; the converting sound is always stopped
     * before an eject, failure or success sound starts.
     */
    private static final String SFE_ClickButtonSoundPath = "pics/features/converter/c_click_buttons_converter.wav";
    private static final String SFE_ConvertingSoundPath = "pics/features/converter/c_converting_sound...loop_15.WAV";
    private static final String SFE_FailureSoundPath = "pics/features/converter/c_failure.wav";
    private static final String SFE_SuccessSoundPath = "pics/features/converter/c_success.wav";
    private static final String SFE_EjectSound = "pics/features/converter/c_out_of_pipe.wav";
    private static final String SFE_StartClickSoundPath = "pics/features/converter/c_start_button_converter.wav";

    /**
     * Window and stage size in pixels; the frame, the stage, the top-level groups and the modal
     * overlay all use 750 by 600, and several y positions below are derived from the height, for
     * example 600 - 72 = 528 for the next-step button.
     */
    private static final int SFE_ConstWidth = 750;
    private static final int SFE_ConstHeight = 600;
    /**
     * Layer values handed to sprite constructors; header, button and footer panels share 2000, the
     * modal overlay uses 2004 with its message on 2005, and pipe result sprites use 2010.
     */
    private static final int SFE_HeaderLayer = 2000;
    private static final int SFE_DefaultPadding = 10;
    private static final int SFE_DefaultArrayLayer = 10;
    private static final int SFE_MaxTextWidth = 100;
    private static final int SFE_OverLayerImages = 1000;
    private static final int OverlayLayer = 2004;
    private static final int SFE_ConvertibleLayer = 2010;
    /**
     * Each convertible icon is 50 by 50; rows are stacked with a pitch of height + 1 = 51 pixels,
     * a value reused by the scroll maximum, by the layout "RELATIVE" spacing and by
     * appendChosenEntry.
     */
    private static final int SFE_ConvertibleSpriteWidth = 50;
    private static final int SFE_ConvertibleSpriteHeight = 50;
    private static final int SFE_ChosenConvertibleHeight = 140;
    private static final int SFE_ChosenFeatureWidth = 303;
    /**
     * Left edge of the details column; the bordered details frame is placed 5 pixels left of it,
     * at x 485.
     */
    private static final int SFE_ConstDetailsColumnX = 490;
    private static final int SFE_detailsFeatureWidth = 440;

    /**
     * Stage name, and the command word that every markup button and link prefixes as "/doconvert";
     * the instance registers itself as observer for this word so those clicks arrive in handle.
     */
    private static final String SFE_ConstChannelName = "sfConverter";
    private static final String SFE_AppletCommandDoconvert = "doconvert";
    private static final String SFE_AllGroupId = "all";
    private static final String SFE_MiddleGroupId = "middleGroup";
    private static final String SFE_PipeGroupId = "pipesGroup";
    private static final String SFE_MachineGroupId = "tpMachineGroup";
    private static final String SFE_ChosenPanelId = "tpChosen";
    private static final String SFE_TabPanelId = "tpCategories";
    private static final String SFE_tpOverlayId = "tpOverlay";
    private static final String SFE_tpPipeId = "tpPipe";
    private static final String SFE_winLabelId = "winLabel";
    private static final String SFE_HeaderPanelId = "tpHeader";
    private static final String SFE_tpFooterId = "tpFooter";
    private static final String SFE_TemperaturePanelId = "tpTemp";
    private static final String SFE_IngredientPanelId = "tpAdd";
    private static final String SFE_DirectionPanelId = "tpDir";
    private static final String SFE_NumberPanelId = "tpNr";
    private static final String SFE_nextStepButtonId = "buttonNextStep";
    private static final String SFE_leverImageId = "imgLever";
    private static final String SFE_MachineBackgroundId = "imgMachineBG";
    private static final String SFE_PipeButtonId = "btnimgPipe";
    private static final String SFE_PipeImageId = "imgPipe";
    private static final String SFE_StartFlashId = "imgStartFlash";
    /**
     * Names of Platform timers; the eject methods and close cancel timers by these names, so a
     * renamed timer must be renamed at both the scheduling and the cancelling call.
     */
    private static final String SFE_pipe1clicked = "pipe1clicked";
    private static final String SFE_pipe2clicked = "pipe2clicked";
    private static final String SFE_pipe3clicked = "pipe3clicked";
    private static final String SFE_showEndOverlay = "showEndOverlay";
    private static final String SFE_playConvertingSound = "timeToPlayConvertingSound";
    private static final String SFE_colorBoxOverlayId = "colorboxOverlay";
    private static final String SFE_DetailsContentGroupId = "contentgroupidDetails";
    private static final String SFE_ContentScrollBoxGroupClippingId = "clippinggroupidDetails";
    private static final String SFE_ContentScrollBoxWinId = "contentgroupidWin";
    private static final String SFE_ClippingChosenGroup = "clippinggroupidChosen";
    private static final String SFE_ChosenContentGroup = "contentgroupidChosen";
    private static final String SFE_ScrollBoxGroupId = "SCROLLBOXGROUP";
    private static final String SFE_ContentScrollBoxGroupId = "CONTENTSCROLLBOXGROUP";
    private static final String SFE_ScrollWrapperCategorySpriteId = "tpCategoriesScrollWrapper";
    private static final String SFE_ScrollbarDetailsId = "scrollbarDetailsID";
    private static final String SFE_detailsInfoPanelId = "testTP";

    /**
     * Field keys read from and written to Protocol objects; a list protocol carries a type
     * sub-protocol and an array of item protocols, and each item carries short id, name, count and
     * image.
     */
    private static final String SF_Convertible = "SF_CONVERTIBLE";
    private static final String SF_Convertible_List = "SF_CONVERTIBLE_LIST";
    private static final String SF_Convertible_Type = "SF_CONVERTIBLE_TYPE";
    private static final String SF_Convertible_shortId = "SHORT_ID";
    private static final String SF_Convertible_Name = "NAME";
    private static final String SF_Convertible_Count = "COUNT";
    private static final String SF_Convertible_Image = "IMAGE";

    /**
     * Black with alpha 128, so the modal overlay dims the window while still showing it.
     */
    private final static Color overlayColor = new Color(0, 0, 0, 128);

    private Stage stage;
    private GroupChat chat;
    private JFrame frame;

    /**
     * One list Protocol per category, copied from the object table by loadConvertibles; the index
     * in this list is the category number carried by "category:i" and "choose:i:j:n" commands.
     */
    private ArrayList<Protocol> categories = new ArrayList<Protocol>();
    /**
     * The user's picks, one SF_CONVERTIBLE_LIST protocol per type name, built by addToSelection;
     * remove commands index into this list, and submitConversion sends all of it to the server.
     */
    private ArrayList<Protocol> selectedTypes = new ArrayList<Protocol>();
    /**
     * Result lists from the end protocol, one per output pipe; its size (expected 1 to 3) selects
     * the row of pipePositions and the number of pipes drawn.
     */
    private ArrayList<Protocol> pipeTypes = new ArrayList<Protocol>();
    /**
     * Category currently shown in the details column; set by the category command and reused when
     * a remove command redraws the details.
     */
    private int selectedCategory = 0;

    private MultiLayout mainLayout;
    /**
     * Whether the start uses the feature instead of paying; it is sent with the end protocol, and
     * while false addCategoryGroup shows 100 fewer units for one specific type name.
     */
    private boolean useFeature = true;

    private final static String loadIndicatorImage = "pics/smileybox/load-indicator3...mx_1.my_1.gif";

    /**
     * Hand cursor given to every clickable sprite (lever, stop buttons, clickable icons).
     */
    private final Cursor handCursor;
    /**
     * Swing scrollbar behind the details list; its value is applied as a negative y offset to the
     * details content group in adjustmentValueChanged.
     */
    private JScrollBar detailsScrollBar;
    /**
     * The chosen panel's own scrollbar (its "schieber" field); its value moves the chosen icon
     * group in step with the chosen text.
     */
    private TextPanelScrollbar chosenScrollBar;
    /**
     * X positions of pipes, indexed as [pipe count - 1][pipe index]; with two pipes the row {233,
     * 433} is used, so pipe 0 sits at 233 and pipe 1 at 433.
     */
    public int[][] pipePositions = {{333}, {233,433}, {230,330,433}};
    /**
     * Animation shown by each convertible sprite while its image loads; it must be loaded before
     * any call to createConvertibleSprite.
     */
    private KImage loadIndicator;
    private MultiLayout detailsLayout;
    private MultiLayout chosenLayout;

    /**
     * Already chosen amounts keyed by type name concatenated with short id, so type T with id 12
     * gives key "T12"; addCategoryGroup subtracts these amounts from the counts it shows.
     */
    private Hashtable<String, Integer> chosenCounts = new Hashtable<String, Integer>();

    /**
     * Header text shown on the first page, and the hint that replaces it once nextStep has armed
     * the lever.
     */
    public String headerText = "Welche deiner Besitztümer möchtest du umwandeln?";
    public String startHintText = "Drücke den Starthebel um deine Gegenstände umzuwandeln.";
    /**
     * Header text printed when processing starts; a single space leaves the header visually empty.
     */
    public String pendingHeader = " ";
    /**
     * True from the moment showCategory clears the details until its deferred rebuild starts;
     * addCategoryGroup stops adding rows while it is true.
     */
    private boolean detailsLoading;
    /**
     * Visible height of the details list in pixels; used for the clip rectangle, the scrollbar
     * sprite and the scrollbar's visible amount.
     */
    public int detailsHeight = 237;

    /**
     * Connection state, cleared when the reconnect overlay is shown and set again on JOIN_GROUP.
     */
    private boolean connected = true;
    /**
     * Machine number drawn in the constructor in the range 0 to 9999999, shown as ten digit images
     * and sent as the fourth COUNT value.
     */
    public int randomNumber = -1;
    /**
     * Temperature level in the range 0 to 9, starting at 3; changed only through the temp command
     * and sent as the first COUNT value.
     */
    private int temperature = 3;

    /**
     * Delay of 3000 ms used between machine stages and before each automatic pipe eject.
     */
    private final static long startDelayMillis = 3000;

    /**
     * Delay of 3000 ms between the end of the conversion and the result overlay.
     */
    private final static long endDelayMillis = 3000;

    /**
     * End type from the end protocol, -1 until readEndProtocol runs; being static it is shared by
     * all instances, and buildResultText offers a restart for the values 0 to 3.
     */
    private static byte endType = -1;

    /**
     * Builds frame and stage first, then reads the convertibles and the start type, then creates
     * all sprites, shows the frame and registers listeners last. loadConvertibles must run before
     * buildCategoryList and addCategoryGroup read categories, and buildStartDialog before
     * addCategoryGroup because it may set useFeature, which that method reads.
     */
    public SmileyConverterWindow(GroupChat chat, Protocol objectTable) {
        this.chat = chat;
        stage = new Stage(chat, SFE_ConstWidth, SFE_ConstHeight, 10000, 10000);
        stage.setName(SFE_ConstChannelName);
        stage.setScalingEnabled(false);
        stage.setClipOffscreenSpritesEnabled(true);
        stage.setBackground(Color.white);
        // The stage fills the frame's center and the frame is not resizable, so all absolute
        // sprite positions below stay valid.
        frame = new ConverterFrame();
        frame.setLayout(new BorderLayout());
        frame.add(BorderLayout.CENTER, stage);
        frame.setSize(SFE_ConstWidth, SFE_ConstHeight);
        frame.setResizable(false);
        frame.setTitle("Konverter");

        loadConvertibles(objectTable);

        detailsScrollBar = new JScrollBar();
        // The start type decides whether an overlay asks how to start; for types 2 and above no
        // text is returned and useFeature is fixed directly.
        String startDialog = buildStartDialog(objectTable.getConstAsOrdinal("SFCONVERTER_STARTTYPE"));

        // Loaded here because addCategoryGroup at the end of the details setup already creates
        // convertible sprites that need it.
        loadIndicator = loadImage(loadIndicatorImage, stage);

        handCursor = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR);

        // mainLayout positions the category list and the chosen list; it is fed component events
        // of the middle group, so middleGroup.doLayout at the end arranges them.
        mainLayout = new MultiLayout();

        // Top Group
        Sprite allGroup = stage.addGroup(SFE_AllGroupId);
        allGroup.setPosition(0,0);

        // Middle group holds every sprite of the selection page; startProcessing removes it
        // recursively, which removes the whole page in one step.
        GroupSprite middleGroup = new GroupSprite(SFE_MiddleGroupId, SFE_AllGroupId);
        middleGroup.addComponentListener(mainLayout);
        middleGroup.setGenerateComponentEvents(true);
        middleGroup.setSize(SFE_ConstWidth, SFE_ConstHeight);
        middleGroup.setPosition(0,0);
        stage.addSprite(middleGroup);

        // Header panel, 697 pixels wide (750 - 53), whose text is replaced by printReplace on
        // nextStep and when processing starts.
        TextPanelSprite headerTPS = new TextPanelSprite(SFE_HeaderLayer, chat, SFE_HeaderPanelId, SFE_ConstWidth-53, 50, false, SFE_DefaultPadding, SFE_MaxTextWidth, true);
        TextPanel headerTP = headerTPS.getPanel();
        headerTP.print(buildHeader(headerText));
        headerTP.setBackgroundColor(Color.white);
        headerTP.setParentWindow(frame);
        headerTPS.setAlignmentPoint(AlignmentPoint.TOP_LEFT);
        headerTPS.setAttachmentPoint(AlignmentPoint.TOP_LEFT);
        headerTPS.setGroupID(SFE_AllGroupId);
        headerTPS.addAnimationStep(new AnimationStep(30,0));
        stage.addSprite(headerTPS);

        // Bottom-left aligned, so its position step (0, 528) puts its lower edge 72 pixels above
        // the window bottom; nextStep removes this sprite.
        TextPanelSprite nextStepTPS = new TextPanelSprite(SFE_HeaderLayer, chat, SFE_nextStepButtonId, SFE_ConstWidth-25, 50, false, SFE_DefaultPadding, SFE_MaxTextWidth, true);
        TextPanel nextStepTP = nextStepTPS.getPanel();
        nextStepTP.print(buildNextStepButton(false));
        nextStepTP.setBackgroundColor(Color.white);
        nextStepTP.setParentWindow(frame);
        nextStepTPS.setAlignmentPoint(AlignmentPoint.BOTTOM_LEFT);
        nextStepTPS.setAttachmentPoint(AlignmentPoint.TOP_LEFT);
        nextStepTPS.setGroupID(SFE_AllGroupId);
        nextStepTPS.addAnimationStep(new AnimationStep(0,SFE_ConstHeight-72));
        stage.addSprite(nextStepTPS);

        // Footer holding the cancel link; its lower edge sits at y 577, and finishConversion and
        // startProcessing overwrite it with status text.
        TextPanelSprite buttonTPS = new TextPanelSprite(SFE_HeaderLayer, chat, SFE_tpFooterId, SFE_ConstWidth-25, 50, false, SFE_DefaultPadding, SFE_MaxTextWidth, true);
        TextPanel buttonTP = buttonTPS.getPanel();
        buttonTP.print(buildCancelButton());
        buttonTP.setBackgroundColor(Color.white);
        buttonTP.setParentWindow(frame);
        buttonTPS.setAlignmentPoint(AlignmentPoint.BOTTOM_LEFT);
        buttonTPS.setAttachmentPoint(AlignmentPoint.TOP_LEFT);
        buttonTPS.setGroupID(SFE_AllGroupId);
        buttonTPS.addAnimationStep(new AnimationStep(0,SFE_ConstHeight-23));
        stage.addSprite(buttonTPS);

        // Categories

        MultiLayout categoryLayout = new MultiLayout();
        // Category list column: top inset 60 keeps it below the header, left inset 30 matches the
        // other panels.
        mainLayout.add(categoryLayout, new Object[] {
                                          Orientation.Vertical, new Insets(60, 30, 0, 25), "w1"});
        
		// A local that hides the field of the same name; the first category, index 0, is shown
		// initially.
		int selectedCategory = 0;

		// This local sprite named categories hides the field of the same name, which is why the
		// data list is reached as this.categories below.
		TextPanelSprite categories = new TextPanelSprite(
				SFE_DefaultArrayLayer, chat, SFE_TabPanelId, 100, 100, false,
				SFE_DefaultPadding, SFE_MaxTextWidth, true);
		TextPanel tabPanel = categories.getPanel();
		tabPanel.print(buildCategoryList(selectedCategory));
		tabPanel.setBackgroundColor(Color.white);
		tabPanel.setParentWindow(frame);
		categories.setGroupID(SFE_MiddleGroupId);
		stage.addSprite(categories);

		// Wraps the category panel so it can scroll; the wrapper, not the panel, is what
		// categoryLayout arranges.
		ScrollWrapperSprite categoriesScrollWrapper = new ScrollWrapperSprite(
				SFE_ScrollWrapperCategorySpriteId, 100, 100,
				categories, stage);
		categoriesScrollWrapper.setGroupID(SFE_MiddleGroupId);
		stage.addSprite(categoriesScrollWrapper);
		categoryLayout.add(categoriesScrollWrapper, new Object[] {
				Orientation.Horizontal, new Insets(1, 1, 0, 10), "w1" });

        // Details Feature

        Sprite scrollBoxGroup = stage.addGroup(SFE_ScrollBoxGroupId, SFE_MiddleGroupId);
        scrollBoxGroup.setPosition(265, 60);

        Sprite contentScrollBoxGroup = stage.addGroup(SFE_ContentScrollBoxGroupId, SFE_ScrollBoxGroupId);
        // Shifting this group 440 pixels right puts the scrollbar, placed at (0, 0) inside it,
        // just past the 440-pixel wide details rows.
        contentScrollBoxGroup.addAnimationStep(new AnimationStep(SFE_detailsFeatureWidth, 0));

        detailsLayout = new MultiLayout();
        // Clip group of 450 by 237 pixels; rows of the content group outside that rectangle are
        // not shown, which together with the scroll offset gives the scrolling view.
        GroupSprite contentScrollBoxGroupClip = new GroupSprite(SFE_ContentScrollBoxGroupClippingId, SFE_ScrollBoxGroupId);
        contentScrollBoxGroupClip.setGenerateComponentEvents(true);
        contentScrollBoxGroupClip.setPosition(0, 0);
        contentScrollBoxGroupClip.addAnimationStep(new ClipAnimationStep(new Rectangle(SFE_detailsFeatureWidth + 10, detailsHeight)));
        contentScrollBoxGroupClip.setAlignmentPoint(AlignmentPoint.TOP_LEFT);
        stage.addSprite(contentScrollBoxGroupClip);

        // Fills the details for category 0; the content group it creates is the one
        // adjustmentValueChanged moves.
        addCategoryGroup(this.categories, selectedCategory, null, 10, detailsLayout, SFE_DetailsContentGroupId, SFE_ContentScrollBoxGroupClippingId);

        // Sprite showing detailsScrollBar at 20 by detailsHeight pixels inside the right-shifted
        // group.
        ScrollbarSprite scrollbar = new ScrollbarSprite(10, stage, SFE_ScrollbarDetailsId, 20, detailsHeight, detailsScrollBar);
        scrollbar.setHorizontal(false);
        scrollbar.setGroupID(SFE_ContentScrollBoxGroupId);
        scrollbar.setSize(-1, detailsHeight);
        scrollbar.addAnimationStep(new AnimationStep(0, 0));
        scrollbar.setAlignmentPoint(AlignmentPoint.TOP_LEFT);
        scrollbar.setDragging(true);
        stage.addSprite(scrollbar);

        detailsScrollBar.setEnabled(true);
        detailsScrollBar.addAdjustmentListener(this);
        detailsScrollBar.setEnabled(true);
        // The scrollbar range is derived from the row pitch: with 10 items the maximum is 10 * 51
        // = 510, the visible amount 237, so the value can move from 1 to 510 - 237 = 273.
        detailsScrollBar.setMinimum(1);

        // Uses the data field, not the local sprite, to size the range for the first category.
        Vector currentConvertibles = this.categories.get(selectedCategory).getArray(SF_Convertible);
        detailsScrollBar.setMaximum(currentConvertibles.size() * (SFE_ConvertibleSpriteHeight + 1));
        detailsScrollBar.setVisibleAmount(detailsHeight);
        // One click scrolls one icon height of 50; a page scrolls 237 - 50 = 187 pixels so the
        // last visible row stays visible.
        detailsScrollBar.setUnitIncrement(SFE_ConvertibleSpriteHeight);
        detailsScrollBar.setBlockIncrement(detailsHeight - SFE_ConvertibleSpriteHeight);
        detailsScrollBar.doLayout();

        // Spacer below the category list so it takes the remaining height of the column.
        categoryLayout.add(new LayoutSpacer(), new Object[] { new Insets(0, 0, -1, 0), Orientation.Horizontal, "w2" });

        // Transparent box with a grey border framing the details area at (485, 178); its mouse
        // events go to a ScrollbarMouseListener bound to detailsScrollBar.
        ColorBoxSprite contentColorBox = new ColorBoxSprite(SFE_DefaultArrayLayer, "bgDetails", new Color(0, 0, 0, 0), SFE_detailsFeatureWidth, detailsHeight);
        contentColorBox.setBorderColor(new Color(191, 191, 191));
        contentColorBox.setGroupID(SFE_MiddleGroupId);
        contentColorBox.addAnimationStep(new AnimationStep(SFE_ConstDetailsColumnX - 5, 178));
        stage.addSprite(contentColorBox);
        contentColorBox.setMouseEventListener(new ScrollbarMouseListener(detailsScrollBar, stage));

        // Chosen Feature

        TextPanelSprite chosenTPS = new TextPanelSprite(SFE_DefaultArrayLayer, chat, SFE_ChosenPanelId, 100, 100, false, SFE_DefaultPadding, SFE_MaxTextWidth, true);
        TextPanel chosenTP = chosenTPS.getPanel();
        chosenTP.print("°>{bgimagebox}inputoutputbox.path_features/converter.ending_0.loadimages_16<+9510°");
        chosenTP.setBackgroundColor(Color.white);
        chosenTP.setParentWindow(frame);
        chosenTPS.setGroupID(SFE_MiddleGroupId);
        stage.addSprite(chosenTPS);

        // Both scrollbars notify this instance; adjustmentValueChanged reads each one's value on
        // every event.
        chosenScrollBar = chosenTP.schieber;
        chosenTP.schieber.addAdjustmentListener(this);

        ScrollWrapperSprite selectScrollWrapper = new ScrollWrapperSprite("tpChosenScrollWrapper", 100, 100, chosenTPS, stage);
        selectScrollWrapper.setGroupID(SFE_MiddleGroupId);
        stage.addSprite(selectScrollWrapper);
        // Chosen list column, 303 pixels wide, with a bottom inset of 138 that leaves room below
        // it.
        mainLayout.add(selectScrollWrapper, new Object[] {
                           Orientation.Vertical, new Insets(25, 30, 138, 25), SFE_ChosenFeatureWidth});

        chosenLayout = new MultiLayout();
        // Clip window of 50 by 140 pixels at (45, 322) holding the chosen icons; addChosenGroup
        // fills its content group and handle moves it on nextStep.
        GroupSprite chosenClip = new GroupSprite(SFE_ClippingChosenGroup, SFE_AllGroupId);
        chosenClip.setGenerateComponentEvents(true);
        chosenClip.setSize(SFE_ConvertibleSpriteWidth, SFE_ChosenConvertibleHeight);
        chosenClip.setPosition(45, 322);
        chosenClip.addAnimationStep(new ClipAnimationStep(new Rectangle(SFE_ConvertibleSpriteWidth, SFE_ChosenConvertibleHeight)));
        chosenClip.setAlignmentPoint(AlignmentPoint.TOP_LEFT);
        stage.addSprite(chosenClip);

        // Top-level machine group; its children are placed between y 560 and 883, below the
        // 600-pixel window, and are brought into view by the group animations on nextStep and in
        // startProcessing.
        GroupSprite chosenGroup = new GroupSprite(SFE_MachineGroupId);
        chosenGroup.setAlignmentPoint(AlignmentPoint.TOP_LEFT);
        chosenGroup.setSize(SFE_ConstWidth,SFE_ConstHeight);
        chosenGroup.setPosition(0,0);
        stage.addSprite(chosenGroup);

        // Machine background on layer 1000, with the control panels above it on 1005.
        ImageSprite machineBackground = new ImageSprite(1000, SFE_MachineBackgroundId, loadImage(SFE_PanelsBackGroundImage, stage));
        machineBackground.setAlignmentPoint(AlignmentPoint.TOP_LEFT);
        machineBackground.setAttachmentPoint(AlignmentPoint.TOP_LEFT);
        machineBackground.addAnimationStep(new AnimationStep(30,560));
        machineBackground.setGroupID(SFE_MachineGroupId);
        stage.addSprite(machineBackground);

        // Temperature scale starts with clickable buttons; startConversion reprints it disabled.
        TextPanelSprite temperatureTPS = new TextPanelSprite(SFE_OverLayerImages + 5, chat, SFE_TemperaturePanelId, 70, 200, false, SFE_DefaultPadding, SFE_MaxTextWidth, true);
        TextPanel temperatureTP = temperatureTPS.getPanel();
        temperatureTP.print(buildTemperatureButtons(false));
        temperatureTP.setBackgroundColor(Color.white);
        temperatureTP.setParentWindow(frame);
        temperatureTPS.setAttachmentPoint(AlignmentPoint.TOP_LEFT);
        temperatureTPS.setAlignmentPoint(AlignmentPoint.TOP_LEFT);
        temperatureTPS.setGroupID(SFE_MachineGroupId);
        temperatureTPS.addAnimationStep(new AnimationStep(75,620));
        stage.addSprite(temperatureTPS);

        TextPanelSprite ingredientTPS = new TextPanelSprite(SFE_OverLayerImages + 5, chat, SFE_IngredientPanelId, 150, 200, false, SFE_DefaultPadding, SFE_MaxTextWidth, true);
        TextPanel ingredientTP = ingredientTPS.getPanel();
        // Ingredient index -1 with buttons selects the interactive variant with display groups, so
        // the user's pick is held by the panel's active display group.
        ingredientTP.print(buildIngredientButtons(-1, true));
        ingredientTP.setBackgroundColor(Color.white);
        ingredientTP.setParentWindow(frame);
        ingredientTPS.setAttachmentPoint(AlignmentPoint.TOP_LEFT);
        ingredientTPS.setAlignmentPoint(AlignmentPoint.TOP_LEFT);
        ingredientTPS.setGroupID(SFE_MachineGroupId);
        ingredientTPS.addAnimationStep(new AnimationStep(160,618));
        stage.addSprite(ingredientTPS);

        TextPanelSprite directionTPS = new TextPanelSprite(SFE_OverLayerImages + 5, chat, SFE_DirectionPanelId, 230, 110, false, SFE_DefaultPadding, SFE_MaxTextWidth, true);
        TextPanel directionTP = directionTPS.getPanel();
        // Same interactive variant for the three direction buttons.
        directionTP.print(buildDirectionButtons(-1, true));
        directionTP.setBackgroundColor(Color.white);
        directionTP.setParentWindow(frame);
        directionTPS.setAttachmentPoint(AlignmentPoint.TOP_LEFT);
        directionTPS.setAlignmentPoint(AlignmentPoint.TOP_LEFT);
        directionTPS.setGroupID(SFE_MachineGroupId);
        directionTPS.addAnimationStep(new AnimationStep(320,620));
        stage.addSprite(directionTPS);

        // Math.random() times 10000000 truncated to int gives 0 to 9999999, at most seven digits,
        // which the ten-digit display pads with zeros.
        randomNumber = (int)(Math.random() * 10000000.0);
        TextPanelSprite numberTPS = new TextPanelSprite(SFE_OverLayerImages + 5, chat, SFE_NumberPanelId, 200, 60, false, SFE_DefaultPadding, SFE_MaxTextWidth, true);
        TextPanel numberTP = numberTPS.getPanel();
        // Only this first print adds the frame image; updateNumberPanel reprints without it.
        numberTP.print(buildNumberText(true));
        numberTP.setBackgroundColor(Color.white);
        numberTP.setParentWindow(frame);
        numberTPS.setAttachmentPoint(AlignmentPoint.TOP_LEFT);
        numberTPS.setAlignmentPoint(AlignmentPoint.TOP_LEFT);
        numberTPS.setGroupID(SFE_MachineGroupId);
        numberTPS.addAnimationStep(new AnimationStep(330,780));
        stage.addSprite(numberTPS);

        // The lever has no click function until nextStep sets "doconvert doconvert", so it cannot
        // start the machine before the selection is confirmed.
        ImageSprite lever = new ImageSprite(1995, SFE_leverImageId, loadImage(SFE_StartArmImage, stage));
        lever.setAlignmentPoint(AlignmentPoint.TOP_LEFT);
        lever.setAttachmentPoint(AlignmentPoint.TOP_LEFT);
        lever.addAnimationStep(new AnimationStep(578,627));
        lever.setGroupID(SFE_MachineGroupId);
        lever.setClickFunction(null);
        stage.addSprite(lever);

        // Machine window image with id "imgTPBG"; a timer in startProcessing moves it to (30,
        // 865).
        ImageSprite machineWindow = new ImageSprite(5, "imgTPBG", loadImage(SFE_PanelBackgroundImage, stage));
        machineWindow.setAlignmentPoint(AlignmentPoint.TOP_LEFT);
        machineWindow.setAttachmentPoint(AlignmentPoint.TOP_LEFT);
        machineWindow.addAnimationStep(new AnimationStep(30,883));
        machineWindow.setGroupID(SFE_MachineGroupId);
        stage.addSprite(machineWindow);

        // Blinking start image next to the lever; startConversion removes it once the lever is
        // pulled.
        ImageSprite flash = new ImageSprite(SFE_OverLayerImages + 5, SFE_StartFlashId, loadImage(SFE_StartFlashImage, stage));
        flash.setAlignmentPoint(AlignmentPoint.TOP_LEFT);
        flash.setAttachmentPoint(AlignmentPoint.TOP_LEFT);
        flash.addAnimationStep(new AnimationStep(593,580));
        flash.setGroupID(SFE_MachineGroupId);
        stage.addSprite(flash);

        // Reconnect overlay starts at 10 by 10 pixels and without a group; showReconnectOverlay
        // stretches it over the stage. Its click function only makes it capture clicks.
        int reconnectOverlayLayer = 100000;
        ColorBoxSprite reconnectOverlay = new ColorBoxSprite(reconnectOverlayLayer, SFE_ReconnectOverlayId, new Color(255, 255, 255, 160), 10, 10);
        reconnectOverlay.setClickFunction("nothing");
        reconnectOverlay.setMouseCursor(Cursor.getDefaultCursor());
        stage.addSprite(reconnectOverlay);

        // Reconnect message panel uses the overlay's id as group, so it moves with the overlay.
        TextPanelSprite reconnectTPS = new TextPanelSprite(reconnectOverlayLayer + 1, chat, SFE_ReconnectBoxId, 420, 144, false, 100, 1000, true);
        reconnectTPS.setGroupID(reconnectOverlay.getID());
        reconnectTPS.addAnimationStep(new AnimationStep(0, 0));
        TextPanel reconnectTP = reconnectTPS.getPanel();
        reconnectTP.setParentWindow(frame);
        reconnectTP.setLineBreakFontSize(15.0F);
        // The button in this message issues "/reconnect".
        reconnectTP.print("°>{bgimagebox}overlaybox.path_worldtour<>center<15°##_Verbindung verloren_##_" +
                          "°W>{button}Neu verbinden||call|/reconnect|width|177|height|37|cursor|12<°°°_");
        stage.addSprite(reconnectTPS);

        // For start types 0 and 1 a modal overlay asks how to start; its buttons come back as
        // buttonfeature, buttonmoney or buttoncancel.
        if (startDialog != null) {
            showOverlay(startDialog, 375);
        }

        // Runs mainLayout over the middle group now that all its sprites exist.
        middleGroup.doLayout();

        frame.setVisible(true);

        // receive the /doconvert commands
        chat.addAppletCommandObserver(SFE_AppletCommandDoconvert, this);

        // The frame becomes visible and the command observer is registered before these listeners;
        // windowClosed then calls close, and stage actions reach actionPerformed.
        frame.addWindowListener(this);
        stage.addActionListener(this);

        // Starts loading images needed only later in the conversion, so they are cached by the
        // time the pipes appear.
        preloadImage(SFE_PipeOutputImage, stage);
        preloadImage(SFE_PipeStartImage, stage);
        preloadImage(SFE_PipeProcessingImage, stage);
        preloadImage(SFE_StartArmEngagedImage, stage);

        // Fetches each sound once up front so later play calls by path find it ready.
        chat.getSound(SFE_ClickButtonSoundPath);
        chat.getSound(SFE_ConvertingSoundPath);
        chat.getSound(SFE_FailureSoundPath);
        chat.getSound(SFE_SuccessSoundPath);
        chat.getSound(SFE_EjectSound);
        chat.getSound(SFE_StartClickSoundPath);

        // Connection events drive the reconnect overlay; close removes these three registrations.
        GroupChat.propertySupport.addPropertyChangeListener("CONNECTED", this);
        GroupChat.propertySupport.addPropertyChangeListener("JOIN_GROUP", this);
        GroupChat.propertySupport.addPropertyChangeListener("LEAVE_GROUP", this);
    }

    /**
     * Shared by both scrollbars: each event sets the details content group's y to minus the
     * details value and the chosen content group's y to minus the chosen value. A details value of
     * 102 moves the rows up by exactly two rows of 51 pixels.
     */
    public void adjustmentValueChanged(AdjustmentEvent event) {
        Sprite contentGroup = stage.getSprite(SFE_DetailsContentGroupId);
        if (contentGroup != null) {
            contentGroup.addAnimationStep(new AnimationStep(0, -detailsScrollBar.getValue()));
            ScrollbarSprite scrollbar = (ScrollbarSprite) stage.getSprite(SFE_ScrollbarDetailsId);
            if (scrollbar != null) {
                // Invalidating and repainting the Swing component keeps the drawn thumb in line
                // with the new value.
                Component component = scrollbar.getScrollbarComponent();
                component.invalidate();
                component.repaint();
            }
        }

        // The chosen content group exists only after the first choose or remove command; until
        // then it is null and only the details are moved.
        Sprite chosenContent = stage.getSprite(SFE_ChosenContentGroup);
        if (chosenContent != null) {
            chosenContent.addAnimationStep(new AnimationStep(0, -chosenScrollBar.getValue()));
        }
    }

    /**
     * JOIN_GROUP hides the overlay only if it was shown; LEAVE_GROUP, or CONNECTED with a false
     * new value, shows it only when the chat has no active group frame. The && binds tighter than
     * ||, so CONNECTED with true does nothing.
     */
    public void propertyChange(PropertyChangeEvent event) {
        if ("JOIN_GROUP".equals(event.getPropertyName())) {
            if (!connected) {
                connected = true;
                hideReconnectOverlay();
            }
        } else if ("LEAVE_GROUP".equals(event.getPropertyName()) ||
                   "CONNECTED".equals(event.getPropertyName()) && !(Boolean)event.getNewValue()) {
            // The overlay is shown only when no group frame remains active, so leaving one group
            // while another is open changes nothing.
            if (chat.getActiveGroupFrame() == null) {
                connected = false;
                showReconnectOverlay();
            }
        }
    }

    /**
     * Leaves the overlay sprite on the stage and only applies ClipAnimationStep(0, 0, false), so
     * showReconnectOverlay can reuse the same sprite later.
     */
    public void hideReconnectOverlay() {
        if (stage == null) {
            return;
        }
        ColorBoxSprite overlay = (ColorBoxSprite)stage.getSprite(SFE_ReconnectOverlayId);
        if (overlay != null) {
            overlay.addAnimationStep(new ClipAnimationStep(0, 0, false));
        }
    }

    /**
     * Positions the overlay at the stage center, e.g. (375, 300) for a 750 by 600 stage, and sizes
     * it to the whole stage so it blocks every click beneath.
     */
    public void showReconnectOverlay() {
        try {
            if (stage == null) {
                return;
            }
            ColorBoxSprite overlay = (ColorBoxSprite)stage.getSprite(SFE_ReconnectOverlayId);
            if (overlay != null) {
                overlay.addAnimationStep(new AnimationStep(stage.getWidth() / 2, stage.getHeight() / 2));
                overlay.setSize(stage.getWidth(), stage.getHeight());
            }
        } catch (SFConverter$ArrayOutOfBoundsException e) {
        }
    }

    /**
     * Plays by resource path; exceptions of that caught type are swallowed so a sound never
     * interrupts the caller.
     */
    private final void playSound(String url) {
        try {
            chat.play(url);
        } catch (SFConverter$ArrayOutOfBoundsException e) {
        }
    }

    /**
     * Counterpart of playSound; called before every eject and result sound so the looping
     * converting sound never overlaps them.
     */
    private final void stopSound(String url) {
        try {
            chat.stopSound(url);
        } catch (SFConverter$ArrayOutOfBoundsException e) {
        }
    }

    /**
     * enabled is printed as 1 or 0; the button sends "/doconvert nextStep" to handle.
     */
    private final String buildNextStepButton(boolean enabled) {
        return "°>CENTER<16°_" +
               "°>{button}Weiter zum Konverter||call|/" + SFE_AppletCommandDoconvert +
               " nextStep|width|210|heigth|38|color|118,225,85~61,168,28~24,96,1|enabled|" +
               (enabled ? 1 : 0) + "|disabledTransparency|1|disabledtextcolor|255,255,255<°_";
    }

    /**
     * Replaces the number panel's text without the frame image, keeping the frame printed at
     * construction.
     */
    private final void updateNumberPanel() {
        try {
            String text = buildNumberText(false);

            ((TextPanelSprite)stage.getSprite(SFE_NumberPanelId)).getPanel().printReplace(text, false);
        } catch (SFConverter$ArrayOutOfBoundsException e) {
        }
    }

    /**
     * Pads the number to ten digits with zero images and then adds one image per digit character.
     * For randomNumber 4821 the string has four characters, so six zero images precede the digits
     * 4, 8, 2 and 1.
     */
    private final String buildNumberText(boolean addFrame) {
        try {
            StringBuilder sb = new StringBuilder();

            sb.append("°#+9510+0032>features/converter/digits_randomizing...w_0.my_0.mx_-2.gif<°");

            // Ten minus the string length is the number of leading zero images; a seven-digit
            // number gets three.
            String nr = randomNumber + "";
            for (int i = 0; i < 10 - nr.length(); i++) {
                sb.append("°>features/converter/digit_0...w_15.h_24.gif<°");
            }

            for (int i = 0; i < nr.length(); i++) {
                sb.append("°>features/converter/digit_" + nr.charAt(i) + "...w_15.h_24.gif<°");
            }

            if (addFrame) {
                // Frame image is added only on the first print (addFrame true).
                sb.append("#°+0030+9027>features/converter/digits_randomizing.gif<°");
            }

            return sb.toString();
        } catch (SFConverter$ArrayOutOfBoundsException e) {
            return null;
        }
    }

    /**
     * Builds the three direction buttons in one of three forms: disabled images showing the pick,
     * plain images showing the pick, or interactive display groups. Direction index n corresponds
     * to display group n + 1, so clicking the third button activates group 3, read back as
     * direction 2.
     */
    private final String buildDirectionButtons(int direction, boolean addButtons) {
        StringBuilder sb = new StringBuilder();

        // Locked form used after the lever is pulled: each direction image is followed by a
        // disabled button image marked on only for the picked direction.
        if (!addButtons) {
            sb.append("#°+9501+7027>features/converter/direction_0_" + (direction == 0 ? "on" : "off") + ".gif<°");
            sb.append("°>features/converter/button_" + (direction == 0 ? "on" : "off") + "_disabled...w_0.my_41.mx_-47.gif<°");
            sb.append("°+7060>features/converter/direction_1_" + (direction == 1 ? "on" : "off") + ".gif<°");
            sb.append("°>features/converter/button_" + (direction == 1 ? "on" : "off") + "_disabled...w_0.my_41.mx_-47.gif<°");
            sb.append("°+7060>features/converter/direction_2_" + (direction == 2 ? "on" : "off") + ".gif<°");
            sb.append("°>features/converter/button_" + (direction == 2 ? "on" : "off") + "_disabled...w_0.my_41.mx_-47.gif<°");
        } else if (direction != -1) {
            // Plain images without click actions; only the picked direction shows its "on" image.
            sb.append("#°+9501+7027>features/converter/direction_0_" + (direction == 0 ? "on" : "off") + ".gif<°");
            sb.append("°+7060>features/converter/direction_1_" + (direction == 1 ? "on" : "off") + ".gif<°");
            sb.append("°+7060>features/converter/direction_2_" + (direction == 2 ? "on" : "off") + ".gif<°");
        } else {
            // Interactive form: group 1 is preselected, and each button's click shows its own
            // display group and plays the click sound, so the panel itself remembers the pick.
            sb.append("#°+9501+7027>{setDisplayGroup}1<°");

            sb.append("°>{displayGroup}!1<G°°>features/converter/direction_0_off...nopush.gif|features/converter/direction_0_hover...nopush.gif<>--<>_h|/doubleaction /tp-showgrp 1\\|/playsound " + SFE_ClickButtonSoundPath + "<°°>{displayGroup}1<R°°>features/converter/direction_0_on.gif<°°>{displayGroupEnd}<°");
            sb.append("°+7060>{displayGroup}!2<G°°>features/converter/direction_1_off...nopush.gif|features/converter/direction_1_hover...nopush.gif<>--<>_h|/doubleaction /tp-showgrp 2\\|/playsound " + SFE_ClickButtonSoundPath + "<°°>{displayGroup}2<R°°>features/converter/direction_1_on.gif<°°>{displayGroupEnd}<°");
            sb.append("°+7060>{displayGroup}!3<G°°>features/converter/direction_2_off...nopush.gif|features/converter/direction_2_hover...nopush.gif<>--<>_h|/doubleaction /tp-showgrp 3\\|/playsound " + SFE_ClickButtonSoundPath + "<°°>{displayGroup}3<R°°>features/converter/direction_2_on.gif<°°>{displayGroupEnd}<°");
        }

        sb.append("#°+9020°");
        return sb.toString();
    }

    /**
     * Reads the pick from the first active display group id minus one and reprints the panel in
     * the requested form; it relies on at least one display group being active, which the
     * preselected group 1 ensures.
     */
    private final void updateDirectionPanel(boolean addButtons) {
        try {
            TextPanelSprite directionTPS = (TextPanelSprite)stage.getSprite(SFE_DirectionPanelId);
            int direction = ((Integer) directionTPS.getPanel().getActiveDisplayGroupIds().iterator().next()).intValue() - 1;

            String text = buildDirectionButtons(direction, addButtons);

            // Painting is paused around printReplace so the stage does not draw the panel between
            // clearing and reprinting.
            stage.pausePainting(200);
            directionTPS.getPanel().printReplace(text, false);
            stage.resumePainting();
        } catch (SFConverter$ArrayOutOfBoundsException e) {
        }
    }

    /**
     * Same three forms as buildDirectionButtons for four ingredients; ingredient n matches display
     * group n + 1, and group 1 is preselected in the interactive form.
     */
    private final String buildIngredientButtons(int ingredient, boolean addButtons) {
        StringBuilder sb = new StringBuilder();

        // Locked form: ingredient images first, then a row of disabled button images with "on"
        // only under the picked ingredient.
        if (!addButtons) {
            sb.append("#°+9012+0001>features/converter/ingredient_" + (ingredient == 0 ? "on" : "off") + "_0...h_50.gif<°");
            sb.append("#°+9500>features/converter/ingredient_" + (ingredient == 1 ? "on" : "off") + "_1...h_50.gif<°");
            sb.append("#°+9500>features/converter/ingredient_" + (ingredient == 2 ? "on" : "off") + "_2...h_50.gif<°");
            sb.append("#°+9500>features/converter/ingredient_" + (ingredient == 3 ? "on" : "off") + "_3...h_50.gif<°");

            sb.append("#°+9204+0001>features/converter/button_" + (ingredient == 0 ? "on" : "off") + "_disabled...h_51.gif<°");
            sb.append("#°+9500>features/converter/button_" + (ingredient == 1 ? "on" : "off") + "_disabled...h_50.gif<°");
            sb.append("#°+9500>features/converter/button_" + (ingredient == 2 ? "on" : "off") + "_disabled...h_50.gif<°");
            sb.append("#°+9500>features/converter/button_" + (ingredient == 3 ? "on" : "off") + "_disabled...h_50.gif<°");
        } else if (ingredient != -1) {
            sb.append("#°+9012+0001>features/converter/ingredient_" + (ingredient == 0 ? "on" : "off") + "_0...h_50.gif<°");
            sb.append("#°+9500>features/converter/ingredient_" + (ingredient == 1 ? "on" : "off") + "_1...h_50.gif<°");
            sb.append("#°+9500>features/converter/ingredient_" + (ingredient == 2 ? "on" : "off") + "_2...h_50.gif<°");
            sb.append("#°+9500>features/converter/ingredient_" + (ingredient == 3 ? "on" : "off") + "_3...h_50.gif<°");
            sb.append("#°+9020°");
        } else {
            sb.append("#°+9012+0001>{setDisplayGroup}1<°");
            
            sb.append("°>{displayGroup}!1<G°°>features/converter/ingredient_off_0...h_50.nopush.gif|features/converter/ingredient_hover_0...h_50.nopush.gif<>--<>_h|/doubleaction /tp-showgrp 1\\|/playsound " + SFE_ClickButtonSoundPath + "<°°>{displayGroup}1<R°°>features/converter/ingredient_on_0...h_50.nopush.gif<°°>{displayGroupEnd}<°");
            sb.append("#°+9500>{displayGroup}!2<G°°>features/converter/ingredient_off_1...h_50.nopush.gif|features/converter/ingredient_hover_1...h_50.nopush.gif<>--<>_h|/doubleaction /tp-showgrp 2\\|/playsound " + SFE_ClickButtonSoundPath + "<°°>{displayGroup}2<R°°>features/converter/ingredient_on_1...h_50.nopush.gif<°°>{displayGroupEnd}<°");
            sb.append("#°+9500>{displayGroup}!3<G°°>features/converter/ingredient_off_2...h_50.nopush.gif|features/converter/ingredient_hover_2...h_50.nopush.gif<>--<>_h|/doubleaction /tp-showgrp 3\\|/playsound " + SFE_ClickButtonSoundPath + "<°°>{displayGroup}3<R°°>features/converter/ingredient_on_2...h_50.nopush.gif<°°>{displayGroupEnd}<°");
            sb.append("#°+9500>{displayGroup}!4<G°°>features/converter/ingredient_off_3...h_50.nopush.gif|features/converter/ingredient_hover_3...h_50.nopush.gif<>--<>_h|/doubleaction /tp-showgrp 4\\|/playsound " + SFE_ClickButtonSoundPath + "<°°>{displayGroup}4<R°°>features/converter/ingredient_on_3...h_50.nopush.gif<°°>{displayGroupEnd}<°");
            sb.append("#°+9020°");
        }

        return sb.toString();
    }

    /**
     * Reads the ingredient pick from the active display group minus one, so group 2 gives
     * ingredient 1, and reprints the panel.
     */
    private final void updateIngredientPanel(boolean addButtons) {
        try {
            TextPanelSprite ingredientTPS = (TextPanelSprite)stage.getSprite(SFE_IngredientPanelId);
            int ingredient = ((Integer) ingredientTPS.getPanel().getActiveDisplayGroupIds().iterator().next()).intValue() - 1;

            String text = buildIngredientButtons(ingredient, addButtons);

            stage.pausePainting(200);
            ingredientTPS.getPanel().printReplace(text, false);
            stage.resumePainting();
        } catch (SFConverter$ArrayOutOfBoundsException e) {
        }
    }

    /**
     * Draws the scale from level 9 down to 0, with "on" images for every level not above the
     * temperature. With temperature 3, levels 9 to 4 are off and 3 to 0 on, and the value image
     * shows 3.
     */
    private final String buildTemperatureButtons(boolean disableButtons) {
        StringBuilder sb = new StringBuilder();

        // Locked form used after the lever is pulled: same images, disabled plus and minus
        // buttons, no click actions.
        if (disableButtons) {
            sb.append("°+9502+0004°°>features/converter/button_on_disabled...h_18.nopush.gif<°#°+9515+0005°");
            for (int i = 9; i >= 0; i--) {
                if (temperature < i) {
                    sb.append("#°+9005°°>features/converter/temperature_off_" + i + "...h_15.nopush.gif<°");
                } else {
                    sb.append("#°+9005°°>features/converter/temperature_on_" + i + "...h_15.nopush.gif<°");
                }
            }

            sb.append("#°+9003°°>features/converter/temperature_value_" + (temperature) + "...h_13.nopush.gif<°");
            sb.append("#°+9508+0004°°>features/converter/button_on_disabled...h_18.nopush.gif<°");
        } else {
            // Top button sends "temp:+", each level sends "temp:<level>" and the bottom button
            // sends "temp:-"; each click also plays the click sound, and handle reprints the scale
            // afterwards.
            sb.append("°+9502+0004°°>features/converter/button_on...h_18.nopush.gif|features/converter/button_hover...h_18.nopush.gif<>--<>_h|/doubleaction /doconvert temp:+\\|/playsound " + SFE_ClickButtonSoundPath + "<°#°+9515+0005°");
            for (int i = 9; i >= 0; i--) {
                if (temperature < i) {
                    sb.append("#°+9005°°>features/converter/temperature_off_" + i + "...h_15.mouseh_10.nopush.gif|" +
                              "features/converter/temperature_hover_" + i + "...h_15.mouseh_10.nopush.gif<>--<>_h" +
                              "|/doubleaction /doconvert temp:" + i +
                              "\\|/playsound " + SFE_ClickButtonSoundPath + "<°");
                } else {
                    sb.append("#°+9005°°>features/converter/temperature_on_" + i + "...h_15.mouseh_10.nopush.gif|" +
                              "features/converter/temperature_hover_" + i + "...h_15.mouseh_10.nopush.gif<>--<>_h" +
                              "|/doubleaction /doconvert temp:" + i +
                              "\\|/playsound " + SFE_ClickButtonSoundPath + "<°");
                }
            }

            sb.append("#°+9003°°>features/converter/temperature_value_" + (temperature) + "...h_13.nopush.gif<°");
            sb.append("#°+9508+0004°°>features/converter/button_on...h_18.nopush.gif|features/converter/button_hover...h_18.nopush.gif<>--<>_h|/doubleaction /doconvert temp:-\\|/playsound " + SFE_ClickButtonSoundPath + "<°");
        }

        return sb.toString();
    }

    /**
     * Reprints the temperature scale with painting paused; called with false after every temp
     * command and with true when the machine starts.
     */
    private final void updateTemperaturePanel(boolean disableButtons) {
        try {
            String text = buildTemperatureButtons(disableButtons);

            stage.pausePainting(200);
            ((TextPanelSprite)stage.getSprite(SFE_TemperaturePanelId)).getPanel().printReplace(text, false);
            stage.resumePainting();
        } catch (SFConverter$ArrayOutOfBoundsException e) {
        }
    }

    /**
     * The cancel link sends "/doconvert buttoncancel", which handle answers by calling close.
     */
    private final String buildCancelButton() {
        return "°>{bgImageBox}.noImages.bgColor_W<°_°B15>CENTER<>_hAbbrechen|/doconvert buttoncancel<°_";
    }

    /**
     * The given header text followed by a right-aligned help link issuing "/h converter"; used for
     * the initial header, the start hint and the processing header.
     */
    private final String buildHeader(String headerText) {
        try {
            return "°>{bgImageBox}.noImages.bgColor_W<°#°+9510°°18K°_" + headerText +
                   "#°+9020+5000>RIGHT<°°15B>_hHilfe|/h converter<b°";
        } catch (SFConverter$ArrayOutOfBoundsException e) {
            return null;
        }
    }

    /**
     * Type 0 offers feature start, paid start and close; type 1 offers paid start and close; in
     * both cases useFeature keeps its current value until a button is pressed. Type 2 sets
     * useFeature true and any other value sets it false, and both return null so no start overlay
     * appears.
     */
    private final String buildStartDialog(byte type) {
        try {
            String text = null;
            if (type == 0) {
                text = "Möchstest du den Konverter mit deinem °[170,0,0]°Konverter-Feature°K° oder für#°[170,0,0]°100 Diamantsplitter°K° starten?#°+9520°";
                text += buildButton("Mit SmileyFeature starten", "buttonfeature", 210);
                text += "#°+9510°";
                text += buildButton("Mit Diamantsplitter starten", "buttonmoney", 210);
                text += "#°+9530°";
                text += buildButton("Schließen", "buttoncancel", 150);
            } else if (type == 1){
                text = "Möchstest du den Konverter für#°[170,0,0]°100 Diamantsplitter°K° starten?#°+9520°";
                text += buildButton("Ja", "buttonmoney", 210);
                text += "#°+9530°";
                text += buildButton("Schließen", "buttoncancel", 150);
            } else if (type == 2){
                useFeature = true;
            } else {
                useFeature = false;
            }
            return text;
        } catch (SFConverter$ArrayOutOfBoundsException e) {
        }
        return null;
    }

    /**
     * Builds a 30-pixel high button calling "/doconvert <function>"; buildButton("Ja",
     * "buttonmoney", 210) produces a 210-pixel wide button whose call ends up in handle as
     * argString "buttonmoney".
     */
    public static String buildButton(String label, String function, int width) {
        try {
            return "°b°_°>{button}" + label + "||call|/" + SFE_AppletCommandDoconvert + " " + function +
                   "|width|" + width + "|heigth|30|color|70,190,70~70,190,70~0,120,0<°_";
        } catch (SFConverter$ArrayOutOfBoundsException e) {
            return null;
        }
    }

    /**
     * Like buildButton but takes the whole command, such as "/convert feature", with a fixed width
     * of 210; used by the result overlay for restart buttons that leave this window's command
     * word.
     */
    public static String buildSimpleButton(String label, String fullFunction) {
        try {
            return "°b°_°>{button}" + label + "||call|" + fullFunction +
                   "|width|210|heigth|30|color|70,190,70~70,190,70~0,120,0<°_";
        } catch (SFConverter$ArrayOutOfBoundsException e) {
            return null;
        }
    }

    /**
     * Adds the dimming box over the whole window and a message panel one layer above it, centered
     * at (373, 285) with auto height, after wrapping the text in a rounded white box. Both use
     * fixed ids, which is how removeOverlay finds them again.
     */
    private final void showOverlay(String overlayText, int width) {
        try {
            overlayText = "°16>{bgImageBox}.noImages.bgColor_W.bgCornerRadius_15<°°+0020+5020+9520>CENTER<K°_" + overlayText;
            ColorBoxSprite overlay = new ColorBoxSprite(OverlayLayer, SFE_colorBoxOverlayId, overlayColor, SFE_ConstWidth, SFE_ConstHeight);
            overlay.setAttachmentPoint(AlignmentPoint.TOP_LEFT);
            overlay.setAlignmentPoint(AlignmentPoint.TOP_LEFT);
            // Any click function makes the box take mouse clicks; the string is never interpreted
            // as a command by this class.
            overlay.setClickFunction("Does nothing but block mouse");

            overlay.setGroupID(SFE_AllGroupId);
            overlay.addAnimationStep(new AnimationStep(0, 0));
            overlay.setPreferredSize(SFE_ConstWidth, SFE_ConstHeight);
            stage.addSprite(overlay);

            TextPanelSprite message = new TextPanelSprite(OverlayLayer + 1, chat, SFE_tpOverlayId, width, 340, false, SFE_DefaultPadding, SFE_MaxTextWidth, true);
            message.setAutoAdjustHeight(true);
            TextPanel messageTP = message.getPanel();
            messageTP.print(overlayText);
            messageTP.setBackgroundColor(Color.white);
            messageTP.setParentWindow(frame);
            message.setAttachmentPoint(AlignmentPoint.CENTER);
            message.setAlignmentPoint(AlignmentPoint.CENTER);

            message.setGroupID(SFE_AllGroupId);
            message.addAnimationStep(new AnimationStep(373, 285));
            stage.addSprite(message);
        } catch (SFConverter$ArrayOutOfBoundsException e) {
        }
    }

    /**
     * Removes the message panel and the dimming box by their fixed ids; used by the start buttons
     * and by the debugremoveoverlay command.
     */
    private final void removeOverlay() {
        try {
            TextPanelSprite message = (TextPanelSprite)stage.getSprite(SFE_tpOverlayId);
            stage.removeSprite(message);
            ColorBoxSprite overlay = (ColorBoxSprite)stage.getSprite(SFE_colorBoxOverlayId);
            stage.removeSprite(overlay);
        } catch (SFConverter$ArrayOutOfBoundsException e) {
        }
    }

    /**
     * Copies the list protocols in their received order, which fixes the category indices used by
     * every later command.
     */
    private final void loadConvertibles(Protocol objectTable) {
        Vector types = objectTable.getArray(SF_Convertible_List);

        for (Object obj : types) {
            categories.add((Protocol)obj);
        }
    }

    /**
     * Type name comes from the NAME field of the list's type sub-protocol; this name is the
     * grouping key for selections, chosenCounts keys and type-specific behaviour.
     */
    private final String getTypeName(Protocol protocol) {
        try {
            Protocol typeEnum = protocol.get(SF_Convertible_Type);
            return typeEnum.getString("NAME");
        } catch (SFConverter$ArrayOutOfBoundsException e) {
            return null;
        }
    }

    /**
     * Prints one box per category: the selected one with a green background and white text and no
     * click action, every other one black with a green hover whose click sends "/doconvert
     * category:<index>".
     */
    private final String buildCategoryList(int selectedIndex) {
        try {
            StringBuilder sb = new StringBuilder();

            final String greenColor = "65,172,32";

            sb.append("°>{bgImageBox}.noImages.bgColor_W.bgBorderColor_191,191,191<°");

            sb.append("°13W>{linkhovercolor}<K°_");

            for (int i = 0; i < categories.size(); i++) {
                String name = getTypeName(categories.get(i));

                if (i == selectedIndex) {
                    sb.append("#°W>{imageboxstart}.noImages.bgColor_"+greenColor+".mh_-1");
                } else {
                    sb.append("#°K>{imageboxstart}.noImages.hover.bgColorH_"+greenColor+".mh_-1.click__p/"+SFE_AppletCommandDoconvert+" category:" + i);
                }

                sb.append("<°#°+9503°");
                sb.append(name);
                sb.append("#°+9503°°>{imageboxend}<°");
            }

            sb.append("#°+9010°");

            return sb.toString();
        } catch (SFConverter$ArrayOutOfBoundsException e) {
            return null;
        }
    }

    /**
     * Returns how many of an item are already in the selection, or 0 when the key is absent, e.g.
     * after a remove.
     */
    private final int getChosenCount(String type, int shortId) {
        try {
            Integer conv = chosenCounts.get(type + shortId);
            return conv == null ? 0 : conv.intValue();
        } catch (SFConverter$ArrayOutOfBoundsException e) {
            return 0;
        }
    }

    /**
     * Add-button amounts; appendHeaderRow shows one button per amount not above the available
     * count, so a count of 250 gets buttons for 1, 10 and 100 but not 1000.
     */
    private final static int[] denominations = {1, 10, 100, 1000};

    /**
     * Row for one item in the details: a hover box with a different color code when nothing is
     * left, the name and remaining count, then the add buttons. index is the category and i the
     * item's position in that category's array; both end up in the add commands.
     */
    private static void appendHeaderRow(StringBuilder stringBuilder, String typeName, int count, int index, int i) {
        stringBuilder.append("#°>{imageboxstart}.noImages.hover.bgColorH_189,225,178.mx_1.mw_-1<°#°+9515°");

        if (count == 0) {
            stringBuilder.append("°A°");
        } else {
            stringBuilder.append("°K°");
        }
        stringBuilder.append("                    "); // Name is aligned next to counters
        stringBuilder.append(typeName);
        stringBuilder.append(" (x ");
        stringBuilder.append(count);
        stringBuilder.append(")");

        // add icons
        for (int j = 0; j < denominations.length; j++) {
            int denomination = denominations[j];
            // Only amounts the remaining count can cover get a button; a count of 0 shows the row
            // without any button.
            if (count >= denomination) {
                appendAddButton(stringBuilder, index, i, denomination);
            }
        }

        stringBuilder.append("#°+9515°°>{imageboxend}<°");
        stringBuilder.append("#°+9010°");
    }

    /**
     * Icon with hover image whose click sends "/doconvert choose:<category>:<item>:<amount>", e.g.
     * "choose:2:5:10" adds ten of item 5 from category 2.
     */
    private static void appendAddButton(StringBuilder stringBuilder, int index, int i, int denomination) {
        try {
            stringBuilder.append(
                " °>" + SFE_SmallIconsPath + "add_" + denomination + "...b.h_15.my_14.mousey_-7.mouseh_45.png|" +
                SFE_SmallIconsPath + "add_" + denomination + "_hover...b.h_15.my_14.mousey_-7.mouseh_45.png<>--<>_h|/" +
                SFE_AppletCommandDoconvert + " choose:" + index + ":" + i + ":" + denomination + "<°");
        } catch (SFConverter$ArrayOutOfBoundsException e) {
        }
    }

    /**
     * Concatenates the rows of every selected type, carrying the running row position across types
     * so rows stack without gaps. As a side effect it enables the next-step button exactly when at
     * least one entry has a non-zero count.
     */
    private final String buildChosenText(boolean addDeleteButton) {
        try {
            StringBuilder sb = new StringBuilder();

            sb.append("°>{bgimagebox}inputoutputbox.path_features/converter.ending_0.loadimages_16<+9510°");

            boolean addButtons = false;
            int pos = 0;

            // Each call returns {markup, any-row flag, next position}; the flag and position from
            // one type feed the next call.
            for (int i = 0; i < selectedTypes.size(); i++) {
                Object[] result = buildChosenGroup(selectedTypes, i, addDeleteButton, addButtons, pos);

                sb.append(result[0]);
                addButtons = (Boolean)result[1];
                pos = (Integer)result[2];
            }

            updateNextStepButton(addButtons);

            return sb.toString();
        } catch (SFConverter$ArrayOutOfBoundsException e) {
            return null;
        }
    }

    /**
     * Appends a row for every item with a non-zero count and advances pos once per row; removed
     * entries keep count 0 and are skipped here.
     */
    private final Object[] buildChosenGroup(ArrayList collection, int index, boolean addDeleteButton, boolean addButtons, int pos) {
        try {
            StringBuilder sb = new StringBuilder();
            Protocol selList = (Protocol)collection.get(index);
            String typeName = getTypeName(selList);

            Vector conv = selList.getArray(SF_Convertible);
            for (int i = 0; i < conv.size(); i++) {
                Protocol item = (Protocol)conv.get(i);
                int shortId = item.getShort(SF_Convertible_shortId);
                String name = item.getString(SF_Convertible_Name);
                int count = item.getInt(SF_Convertible_Count);

                if (count != 0) {
                    appendChosenEntry(sb, name, count, index, i, pos, addDeleteButton);
                    addButtons = true;
                    pos++;
                }
            }

            return new Object[] {sb.toString(), addButtons, pos};
        } catch (SFConverter$ArrayOutOfBoundsException e) {
            return null;
        }
    }

    /**
     * Row at y = pos * 51 + 10, so the third row (pos 2) sits at 112. For one specific type name
     * the count is shown divided by 100, so 250 prints as 2.5. The delete icon sends
     * "remove:<list>:<item>", where list indexes selectedTypes, not categories.
     */
    private final void appendChosenEntry(StringBuilder sb, String name, int count, int index, int i, int pos, boolean addDeleteButton) {
        sb.append("°>{alignTop}");
        sb.append(pos * (SFE_ConvertibleSpriteHeight + 1) + 10);
        sb.append("<°");
        sb.append("°K>{imageboxstart}.noImages.hover.bgColorH_220,183,183.mh_-1.mx_1.mw_-1<°#°+9515°");
        sb.append("                        ");
        sb.append(name);
        sb.append(" (x ");
        if (name.equals("Knuddel")) {
            sb.append(count / 100.0);
        } else {
            sb.append(count);
        }
        sb.append(")");
        sb.append("  ");

        if (addDeleteButton) {
            sb.append("°>fotomeet/button_removeContact...b.my_5.h_15.mouseh_20.png<>--<>_h|/");
            sb.append(SFE_AppletCommandDoconvert);
            sb.append(" remove:");
            sb.append(index);
            sb.append(":");
            sb.append(i);
            sb.append("<°");
        }

        sb.append("#°+9515°°>{imageboxend}<°");
    }

    /**
     * Reprints the next-step button as enabled or disabled; the sprite is gone after nextStep, and
     * the null check then makes later calls from buildChosenText do nothing.
     */
    private final void updateNextStepButton(boolean enabled) {
        // update buttons
        TextPanelSprite tpSprite = (TextPanelSprite)stage.getSprite(SFE_nextStepButtonId);
        if (tpSprite != null) {
            if (enabled) {
                tpSprite.getPanel().printReplace(buildNextStepButton(true), true);
            } else {
                tpSprite.getPanel().printReplace(buildNextStepButton(false), true);
            }
        }
    }

    /**
     * Sends SF_CONVERTER_END with every selected list, entries with count 0 included, and four
     * COUNT values in this order: temperature, active ingredient group id (1 to 4), active
     * direction group id (1 to 3) and the machine number.
     */
    private final void submitConversion() {
        try {
            Protocol endProtocol = chat.getProtocolTranscoder().newProtocol("SF_CONVERTER_END");

            for (Protocol convList : selectedTypes) {
                endProtocol.addToArray("SF_CONVERTIBLE_LIST", convList);
            }
            // The two panel values are sent as display group ids, one higher than the indices the
            // update methods compute from them.
            endProtocol.addToArray("COUNT", temperature);
            endProtocol.addToArray("COUNT", ((Integer) ((TextPanelSprite)stage.getSprite(SFE_IngredientPanelId)).getPanel().
                                   getActiveDisplayGroupIds().iterator().next()).intValue());
            endProtocol.addToArray("COUNT", ((Integer) ((TextPanelSprite)stage.getSprite(SFE_DirectionPanelId)).getPanel().
                                   getActiveDisplayGroupIds().iterator().next()).intValue());
            endProtocol.addToArray("COUNT", randomNumber);
            endProtocol.setBoolean("SF_CONVERTER_USEFEATURE", useFeature);

            // Only sends; the answer reaches this window through startProcessing or showMessage.
            chat.put(endProtocol);
        } catch (SFConverter$ArrayOutOfBoundsException e) {
        }
    }

    /**
     * Returns the cached image or starts an asynchronous load with the stage as observer, so the
     * returned image may still be loading; null only when that caught exception type occurs.
     */
    private static KImage loadImage(String url, Stage stage) {
        try {
            return stage.getServer().getImageFromCacheOrInitAsyncLoading(url, stage);
        } catch (SFConverter$ArrayOutOfBoundsException e) {
        }
        return null;
    }

    /**
     * Same lookup, then returns copyForAlwaysCopy of the image with the stage as observer; used
     * for the three "alwayscopy" images.
     */
    private static KImage loadImageCopy(String url, Stage stage) {
        try {
            return stage.getServer().getImageFromCacheOrInitAsyncLoading(url, stage).copyForAlwaysCopy(new ImageObserver[] {stage});
        } catch (SFConverter$ArrayOutOfBoundsException e) {
        }
        return null;
    }

    /**
     * Starts the asynchronous load and discards the result, so a later loadImage call finds the
     * image in the cache.
     */
    private final void preloadImage(String url, Stage stage) {
        try {
            stage.getServer().getImageFromCacheOrInitAsyncLoading(url, stage);
        } catch (SFConverter$ArrayOutOfBoundsException e) {
        }
    }

    /**
     * Handles applet commands. "debugremoveoverlay" is accepted from any window and with any
     * command word. Everything else is handled only when it comes from this frame with the
     * doconvert word; a bare command submits, nextStep switches pages, and the rest is split on
     * ':' into command parts. Returns true for handled commands and false for unknown ones and for
     * an explicit temperature out of range.
     */
    public boolean handle(String command, String argString, String argument,
                          Frame sourceWindow, String rest) {
        if (argString != null && argString.equals("debugremoveoverlay")) {
            removeOverlay();
            return true;
        }

        // Commands from other windows are refused here, so two open converters would not react to
        // each other's buttons; sourceWindow must not be null.
        if (sourceWindow.equals(this.frame)) {
            if (SFE_AppletCommandDoconvert.equals(command)) {

                // no argument: send the conversion request
                if (argString == null || argString.isEmpty()) {
                    // A bare "/doconvert" submits the current selection directly, the same request
                    // the lever sends.
                    submitConversion();
                    return true;
                }

                // Buttons
                if (argString.equals("nextStep")) {
                    // nextStep: the selection page slides away, the machine slides in, the next
                    // button is removed and the lever becomes clickable; painting stays paused
                    // until all of these steps are queued.
                    stage.pausePainting(200);

                    // Reprints the chosen list without delete buttons and without clearing the
                    // chosen icons, so the selection can no longer be edited from the machine
                    // page.
                    refreshChosen(false, false);

                    GroupSprite group = (GroupSprite)stage.getSprite(SFE_MiddleGroupId);
                    group.addAnimationStep(new AnimationStep(1000, 0, -267));

                    GroupSprite machineGroup = (GroupSprite)stage.getSprite(SFE_MachineGroupId);
                    machineGroup.addAnimationStep(new AnimationStep(1000, 0, -342));

                    GroupSprite chosenGroup = (GroupSprite)stage.getSprite(SFE_ClippingChosenGroup);
                    chosenGroup.addAnimationStep(new ClipAnimationStep(1000, 45, 56));

                    TextPanelSprite nextSprite = (TextPanelSprite)stage.getSprite(SFE_nextStepButtonId);
                    stage.removeSprite(nextSprite);

                    // The click function matches the "doconvert doconvert" branch in
                    // actionPerformed, which submits and locks the machine.
                    ImageSprite lever = (ImageSprite)stage.getSprite(SFE_leverImageId);
                    lever.setClickFunction("doconvert doconvert");
                    lever.setHoverImage(loadImage(SFE_StartArmHoverImage, stage));
                    lever.setPressedImage(loadImageCopy(SFE_StartArmEngagedImage, stage));
                    lever.setMouseCursor(handCursor);

                    TextPanelSprite headerSprite = (TextPanelSprite)stage.getSprite(SFE_HeaderPanelId);
                    headerSprite.getPanel().printReplace(buildHeader(startHintText), true);

                    stage.resumePainting();

                    return true;
                }

                // Splits "category:2" into {"category", "2"} and "choose:2:5:10" into four parts;
                // the branch is picked by prefix, not by parts[0].
                String[] parts = argString.split(":");

                // Tabs
                if (argString.startsWith("category")) {
                    // Switches the details to the new category, resets its scroll position
                    // (firstPage true) and redraws the category list with the new selection
                    // highlighted.
                    int category = Integer.parseInt(parts[1]);

                    selectedCategory = category;

                    stage.pausePainting(200);

                    TextPanelSprite tpSprite = (TextPanelSprite)stage.getSprite(SFE_TabPanelId);
                    tpSprite.getPanel().printReplace(buildCategoryList(category), false);

                    showCategory(category, true);

                    stage.doLayout();

                    stage.resumePainting();
                    return true;
                    // Details-Feature
                } else if (argString.startsWith("choose")) {
                    // Adds count units of item convIndex from category typeIndex, then rebuilds
                    // that category's details with the scroll kept (firstPage false) so the
                    // remaining counts shrink, and rebuilds the chosen text and icons with delete
                    // buttons.
                    int typeIndex = Integer.parseInt(parts[1]);
                    int convIndex = Integer.parseInt(parts[2]);
                    int count = Integer.parseInt(parts[3]);

                    addToSelection(typeIndex, convIndex, count);

                    showCategory(typeIndex, false);

                    refreshChosen(true, true);

                    // Icons for all selections are rebuilt from scratch; refreshChosen(true, ...)
                    // has just removed the previous icon group, so the new group replaces it.
                    ConvertibleSprite[] items = buildAllConvertibles(selectedTypes, null);

                    addChosenGroup(SFE_ClippingChosenGroup, SFE_ChosenContentGroup, chosenLayout, items);

                    stage.doLayout();

                    // Chosen-Feature
                } else if (argString.startsWith("remove")) {
                    // Indices here point into selectedTypes; after zeroing the entry the details
                    // of the currently shown category are rebuilt so the freed amount is available
                    // again.
                    int typeIndex = Integer.parseInt(parts[1]);
                    int convIndex = Integer.parseInt(parts[2]);

                    removeFromSelection(typeIndex, convIndex);

                    showCategory(selectedCategory, false);

                    refreshChosen(true, true);

                    ConvertibleSprite[] items = buildAllConvertibles(selectedTypes, null);

                    addChosenGroup(SFE_ClippingChosenGroup, SFE_ChosenContentGroup, chosenLayout, items);

                    stage.doLayout();
                  } else if (argString.startsWith("buttonfeature")) {
                      // Feature start: only the overlay is removed, since the details were already
                      // built with useFeature true.
                      removeOverlay();
                      useFeature = true;
                  } else if (argString.startsWith("buttonmoney")) {
                      // Paid start: useFeature becomes false and the details are rebuilt so
                      // addCategoryGroup applies the 100-unit deduction.
                      removeOverlay();
                      useFeature = false;
                      showCategory(selectedCategory, true);
                  } else if (argString.startsWith("buttoncancel")) {
                      // Closing disposes the window; the return true below is still reached.
                      close();

                      // Click from temperature buttons
                  } else if (argString.startsWith("temp")) {
                      // "+" and "-" stop silently at 9 and 0 and return true; an explicit level
                      // outside 0 to 9 returns false. With temperature 9, "temp:+" changes
                      // nothing. A non-numeric part makes Integer.parseInt throw.
                      if (parts[1].equals("+")) {
                          if (temperature >= 9) {
                              return true;
                          }
                          temperature++;
                      } else if (parts[1].equals("-")) {
                          if (temperature <= 0) {
                              return true;
                          }
                          temperature--;
                      } else {
                          int newTemperature = Integer.parseInt(parts[1]);
                          if (newTemperature < 0 || newTemperature > 9) {
                              return false;
                          } else {
                              temperature = newTemperature;
                          }
                      }

                      updateTemperaturePanel(false);
                  } else {
                      // Unknown
                      return false;
                  }


                  // Every branch that did not return earlier counts as handled.
                  return true;
            }

            return false;
        } else {
            return false;
        }
    }

    /**
     * Clears the details synchronously and rebuilds them later through Platform.invokeLater, so
     * the category and scroll changes take effect before the new rows are created. detailsLoading
     * stays true until the deferred rebuild starts.
     */
    private final void showCategory(int category, boolean firstPage) {
        detailsLoading = true;
        detailsLayout.removeAll();
        stage.removeGroupRecursive(SFE_DetailsContentGroupId);
        // Scroll is reset only for a real category switch; choose and remove keep the user's
        // position.
        if (firstPage) {
            detailsScrollBar.setValue(0);
        }

        // New scroll maximum is entries times 51, counting entries with count 0 even though they
        // get no row.
        Vector allTypes = categories.get(category).getArray(SF_Convertible);
        detailsScrollBar.setMaximum(allTypes.size() * (SFE_ConvertibleSpriteHeight + 1));

        // The runnable clears detailsLoading first, otherwise addCategoryGroup would return before
        // adding its first row.
        Platform.invokeLater(new Runnable() {
            public void run() {
                detailsLoading = false;
                addCategoryGroup(categories, category, null, 10, detailsLayout, SFE_DetailsContentGroupId, SFE_ContentScrollBoxGroupClippingId);
            }
        });
    }

    /**
     * Creates the content group under the clip with the layout listening, adds a 12-pixel spacer,
     * then stacks the non-null items at a fixed 50 by 50 size with a pitch of 51. The group's
     * height is items.length * 50, null slots included.
     */
    private final void addChosenGroup(String clipId, String groupId, MultiLayout layout, ConvertibleSprite[] items) {
        try {
            GroupSprite clip = new GroupSprite(groupId, clipId);
            clip.addComponentListener(layout);
            clip.setGenerateComponentEvents(true);
            clip.setAttachmentPoint(AlignmentPoint.TOP_LEFT);
            clip.setAlignmentPoint(AlignmentPoint.TOP_LEFT);
            clip.addAnimationStep(new AnimationStep(0, 0));
            stage.addSprite(clip);
            clip.setSize(SFE_ConvertibleSpriteWidth, items.length * SFE_ConvertibleSpriteHeight);

            layout.add(new LayoutSpacer(null), new Object[] {
                           Orientation.Vertical, 12});

            for (ConvertibleSprite item : items) {
                // Null slots come from items with count 0 in buildConvertibleSprites.
                if (item == null) {
                    continue;
                }
                item.setGroupID(groupId);
                stage.addSprite(item);
                item.setAttachmentPoint(AlignmentPoint.TOP_LEFT);
                item.setAlignmentPoint(AlignmentPoint.TOP_LEFT);
                item.setPreferredSize(SFE_ConvertibleSpriteWidth, SFE_ConvertibleSpriteHeight);
                layout.add(item, new Object[] {
                               new Insets(0, 0, 0, 0), Orientation.Vertical, "FIX_PREFERRED_SIZE",
                               "RELATIVE", SFE_ConvertibleSpriteHeight + 1
                           });
            }
        } catch (SFConverter$ArrayOutOfBoundsException e) {
        }
    }

    /**
     * Merges count units of one category item into the selection and mirrors the total in
     * chosenCounts. An existing entry grows only while the total stays at or below the item's
     * available count; with 25 available and 20 chosen, adding 10 gives 30 and the call returns
     * without change.
     */
    private final void addToSelection(int typeIndex, int convIndex, int count) {
        try {
            Protocol catList = categories.get(typeIndex);
            Protocol typeList = catList.get(SF_Convertible_Type);
            String typeName = getTypeName(catList);

            Protocol convProtocol = (Protocol)catList.getArray(SF_Convertible).get(convIndex);
            int convShortId = convProtocol.getShort(SF_Convertible_shortId);
            int maxCount = convProtocol.getInt(SF_Convertible_Count);

            for (int i = 0; i < selectedTypes.size(); i++) {
                Protocol selList = selectedTypes.get(i);
                String selListName = getTypeName(selList);

                // Selected lists are matched by type name, so one list per type exists no matter
                // which category the click came from.
                if (selListName.equals(typeName)) {
                    Vector conv = selList.getArray(SF_Convertible);

                    for (int j = 0; j < conv.size(); j++) {
                        Protocol selItemProtocol = (Protocol)conv.get(j);
                        int selConvId = selItemProtocol.getShort(SF_Convertible_shortId);
                        int selConvCount = selItemProtocol.getInt(SF_Convertible_Count);

                        if (selConvId == convShortId) {
                            // An entry zeroed by a remove is found here again, so re-adding starts
                            // from 0.
                            int newCount = selConvCount + count;

                            if (newCount > maxCount) {
                                // more than available: leave the selection unchanged
                                return;
                            } else {
                                selItemProtocol.setInt(SF_Convertible_Count, newCount);
                            }

                            chosenCounts.put(selListName + selItemProtocol.getShort(SF_Convertible_shortId), newCount);

                            return;
                        }
                    }

                    // Type list exists but lacks this item: a new entry with the clicked amount is
                    // appended to it.
                    addConvertible(selList, convShortId,
                                   convProtocol.getString(SF_Convertible_Image),
                                   convProtocol.getString(SF_Convertible_Name),
                                   count);

                    chosenCounts.put(selListName + convProtocol.getShort(SF_Convertible_shortId), count);

                    return;
                }
            }

            // No list for this type yet: a new list protocol shares the category's type
            // sub-protocol, so getTypeName on it yields the same name.
            Protocol selListProtocol = chat.getProtocolTranscoder().newProtocol(SF_Convertible_List);

            selListProtocol.set(SF_Convertible_Type, typeList);
            String selListName = getTypeName(selListProtocol);

            addConvertible(selListProtocol, convShortId,
                           convProtocol.getString(SF_Convertible_Image),
                           convProtocol.getString(SF_Convertible_Name),
                           count);

            selectedTypes.add(selListProtocol);

            chosenCounts.put(selListName + convProtocol.getShort(SF_Convertible_shortId), count);
        } catch (SFConverter$ArrayOutOfBoundsException e) {
        }
    }

    /**
     * Builds a fresh item protocol with id, image, name and count and appends it to the list's
     * item array.
     */
    private final void addConvertible(Protocol protocol, int shortId, String image, String name, int count) {
        try {
            Protocol item = chat.getProtocolTranscoder().newProtocol(SF_Convertible);

            item.setShort(SF_Convertible_shortId, shortId);
            item.setString(SF_Convertible_Image, image);
            item.setString(SF_Convertible_Name, name);
            item.setInt(SF_Convertible_Count, count);

            protocol.addToArray(SF_Convertible, item);
        } catch (SFConverter$ArrayOutOfBoundsException e) {
        }
    }

    /**
     * Does not delete the entry but sets its count to 0, so the indices of the remaining entries
     * stay valid for later remove commands, and display code skips zero entries.
     */
    private final void removeFromSelection(int typeIndex, int convIndex) {
        try {
            Protocol selList = selectedTypes.get(typeIndex);
            Vector conv = selList.getArray(SF_Convertible);
            String typeName = getTypeName(selList);

            for (int i = 0; i < conv.size(); i++) {
                Protocol selItem = (Protocol)conv.get(i);

                // Only the entry at convIndex is changed; an index past the end changes nothing.
                if (i != convIndex) {
                    continue;
                }

                selItem.setInt(SF_Convertible_Count, 0);

                chosenCounts.remove(typeName + selItem.getShort(SF_Convertible_shortId));

                break;
            }
        } catch (SFConverter$ArrayOutOfBoundsException e) {
        }
    }

    /**
     * reset clears the chosen icon layout and group so addChosenGroup can rebuild them; the text
     * panel is always reprinted, which also updates the next-step button through buildChosenText.
     */
    private final void refreshChosen(boolean reset, boolean addDeleteButton) {
        if (reset) {
            chosenLayout.removeAll();
            stage.removeGroupRecursive(SFE_ChosenContentGroup);
        }

        String tableText = buildChosenText(addDeleteButton);

        TextPanelSprite tpSprite = (TextPanelSprite)stage.getSprite(SFE_ChosenPanelId);
        tpSprite.getPanel().printReplace(tableText, false);
    }

    /**
     * Cancels the named start, pipe, sound and result timers, stops the converting sound and drops
     * every listener and observer added in the constructor before disposing. The window listener
     * is removed before frame.dispose so windowClosed does not call close a second time.
     */
    public void close() {
        // Timers are cancelled first so no scheduled eject, sound or overlay runs against the
        // disposed stage.
        try {
            Platform.cancelTimer(SFE_pipe1clicked);
            Platform.cancelTimer(SFE_pipe2clicked);
            Platform.cancelTimer(SFE_pipe3clicked);
            Platform.cancelTimer(SFE_showEndOverlay);
            Platform.cancelTimer("timeToFinishMoveMachine");
            Platform.cancelTimer("timeToShowPipes");
            Platform.cancelTimer("timeToStartProcessing");
            Platform.cancelTimer(SFE_playConvertingSound);
            stopSound(SFE_ConvertingSoundPath);
            GroupChat.propertySupport.removePropertyChangeListener("CONNECTED", this);
            GroupChat.propertySupport.removePropertyChangeListener("JOIN_GROUP", this);
            GroupChat.propertySupport.removePropertyChangeListener("LEAVE_GROUP", this);
            chat.removeAppletCommandObserver(SFE_AppletCommandDoconvert, this);
            frame.removeWindowListener(this);
            stage.kill();
            stage.dispose();
            frame.dispose();
            // The chat is told last, after frame and stage are disposed.
            chat.removeSFConverter();
        } catch (SFConverter$ArrayOutOfBoundsException e) {
        }
    }

    public void windowOpened(WindowEvent e) {
    }
    /**
     * Disposing the window produces windowClosed, which runs close; closing the frame through its
     * title bar therefore cleans up like the cancel button.
     */
    public void windowClosing(WindowEvent e) {
        Window frame = e.getWindow();
        if (frame != null) {
            frame.dispose();
        }
    }
    /**
     * Reached only while the window listener is still registered; close removes it before
     * disposing, so a cancel does not run close twice.
     */
    public void windowClosed(WindowEvent e) {
        close();
    }
    public void windowIconified(WindowEvent e) {
    }
    public void windowDeiconified(WindowEvent e) {
    }
    public void windowActivated(WindowEvent e) {
    }
    public void windowDeactivated(WindowEvent e) {
    }

    /**
     * Receives click functions of sprites: the lever sends "doconvert doconvert", pipe stop
     * buttons send "doconvert show:n", and clickable icons send "doconvert²/code ...". Unknown
     * commands are ignored.
     */
    public void actionPerformed(ActionEvent event) {
        String cmd = event.getActionCommand();
        // Lever pull: submits the selection, plays the start click and locks every control; the
        // machine keeps waiting until startProcessing receives the end protocol.
        if (cmd.equals("doconvert doconvert")) {
            submitConversion();
            playSound(SFE_StartClickSoundPath);
            startConversion();
        } else if (cmd.equals("doconvert show:1")) {
            ejectPipe1();
        } else if (cmd.equals("doconvert show:2")) {
            ejectPipe2();
        } else if (cmd.equals("doconvert show:3")) {
            ejectPipe3();
        } else if (cmd.startsWith("doconvert\u00b2/code ")) {
            String[] parts = cmd.split("\u00b2");
            chat.send(chat.getActiveGroupFrame().getChannelName(), parts[1]);
        }
    }

    /**
     * Removes the blinking start image, locks the temperature scale, reprints ingredient and
     * direction as locked images of their current picks, reprints the number and swaps the lever
     * for its engaged image without click, hover or pressed images.
     */
    private final void startConversion() {
        try {
            ImageSprite button = (ImageSprite)stage.getSprite(SFE_StartFlashId);
            stage.removeSprite(button);

            // The panels must be read before being locked, since the update methods take the pick
            // from the still-active display groups.
            updateTemperaturePanel(true);
            updateIngredientPanel(false);
            updateDirectionPanel(false);
            updateNumberPanel();

            ImageSprite lever = (ImageSprite)stage.getSprite(SFE_leverImageId);
            lever.setClickFunction(null);
            lever.setHoverImage(null);
            lever.setPressedImage(null);
            lever.setImage(loadImageCopy(SFE_StartArmEngagedImage, stage));
            lever.setMouseCursor(Cursor.getDefaultCursor());
        } catch (SFConverter$ArrayOutOfBoundsException e) {
        }
    }

    /**
     * Stops the loop sound, asks the server for the payout, shows the completion status in the
     * footer and schedules showResult 3000 ms later under a name that close can cancel.
     */
    private final void finishConversion() {
        try {
            stopSound(SFE_ConvertingSoundPath);

            sendPayout();

            TextPanelSprite tpSprite = (TextPanelSprite)stage.getSprite(SFE_tpFooterId);
            tpSprite.getPanel().printReplace("°>{bgImageBox}.noImages.bgColor_W<°"
                                             + "°15[140,140,140]>CENTER<°_"
                                             + "Konvertierung abgeschlossen..._",
                                             false);

            Platform.scheduleNamed(endDelayMillis, SFE_showEndOverlay, new Runnable() {
                public void run() {
                    try {
                        showResult();
                    } catch (SFConverter$ArrayOutOfBoundsException e) {
                    }
                }
            });
        } catch (SFConverter$ArrayOutOfBoundsException e) {
        }
    }

    /**
     * Shows the result overlay 625 pixels wide and plays the failure or success sound chosen by
     * isFailure.
     */
    public void showResult() {
        stopSound(SFE_ConvertingSoundPath);
        showOverlay(buildResultText(), 625);

        if (isFailure()) {
            playSound(SFE_FailureSoundPath);
        } else {
            playSound(SFE_SuccessSoundPath);
        }
    }

    /**
     * Builds the result text and, on success, also adds one icon and one label per pipe to the
     * pipe group. endType chooses the restart buttons and shifts those sprites vertically by
     * extra: 3 adds 40, 1 and 2 subtract 5, 0 subtracts 35; with endType 0 icons land at y 165 and
     * labels at 215.
     */
    private final String buildResultText() {
        StringBuilder sb = new StringBuilder();

        if (isFailure()) {
            sb.append("°20°Sorry,#°16°dieses mal hattest du leider kein Glück.");
        } else {
            sb.append("°20°_Herzlichen Glückwunsch!_#°16+9520°Du hast#°+9620°");
            sb.append("#°K°erzeugt!");
        }

        // Any endType other than 0 to 3, including the initial -1, adds no restart text and no
        // shift.
        int extra = 0;
        if (endType == 3) {
            extra = 40;
        } else if (endType == 2) {
            sb.append("#°+9530K°Du kannst den Konverter mit deinem Smiley-Feature noch einmal starten.");
            sb.append("#°+9520K°");
            sb.append(buildSimpleButton("Ja", "/convert feature"));
            extra = -5;
        } else if (endType == 1) {
            sb.append("#°+9530K°Du kannst den Konverter mit 100 Diamantsplitter noch einmal starten.");
            sb.append("#°+9520K°");
            sb.append(buildSimpleButton("Ja", "/convert diamond"));
            extra = -5;
        } else if (endType == 0) {
            sb.append("#°+9530K°Du kannst den Konverter mit deinem Smiley-Feature oder mit 100 Diamantsplitter noch einmal starten.");
            sb.append("#°+9520K°");
            sb.append(buildSimpleButton("Mit Smiley-Feature starten", "/convert feature"));
            sb.append("#°+9510°");
            sb.append(buildSimpleButton("Mit Diamantsplitter starten", "/convert diamond"));
            extra = -35;
        }
        sb.append("#°+9530°");
        sb.append(buildButton("Schließen", "buttoncancel", 150));

        // Result sprites are created only on success and use the first item sprite of each pipe
        // list, which requires that item to have a non-zero count.
        if (!isFailure()) {
            for (int i = 0; i < pipeTypes.size(); i++) {
                // Ids get a "_2" suffix so they differ from the pipe sprites buildPipes created
                // with the same base id.
                ConvertibleSprite[] sprites = buildConvertibleSprites(pipeTypes, i, SFE_tpPipeId + (i + 1) + "_" + 2, SFE_ConvertibleLayer);
                sprites[0].setAttachmentPoint(AlignmentPoint.TOP_LEFT);
                sprites[0].setAlignmentPoint(AlignmentPoint.TOP_LEFT);
                sprites[0].addAnimationStep(new AnimationStep(getPipePosition(i) + 11, 200 + extra));
                sprites[0].setGroupID(SFE_PipeGroupId);
                stage.addSprite(sprites[0]);

                String text = getChosenSummary(pipeTypes, i);

                TextPanelSprite pipeTP2 = new TextPanelSprite(SFE_ConvertibleLayer, chat, SFE_winLabelId + (i + 1) + "_" + 2, 110, 50, false, SFE_DefaultPadding, SFE_MaxTextWidth, true);
                TextPanel pipeLabel2TP = pipeTP2.getPanel();
                pipeLabel2TP.print("°>CENTER<°" + text);
                pipeLabel2TP.setParentWindow(frame);
                pipeTP2.setAlignmentPoint(AlignmentPoint.TOP_LEFT);
                pipeTP2.setAttachmentPoint(AlignmentPoint.TOP_LEFT);
                pipeTP2.addAnimationStep(new AnimationStep(getPipePosition(i) - 15, 250 + extra));
                pipeTP2.setGroupID(SFE_PipeGroupId);
                stage.addSprite(pipeTP2);
            }
        }


        return sb.toString();
    }

    /**
     * Last possible pipe: cancels its timer, removes its stop button, shows the output image,
     * plays the eject sound, slides the item out to (x + 16, 420), fades the label with two clip
     * steps and finishes the conversion.
     */
    private final void ejectPipe3() {
        try {
            Platform.cancelTimer(SFE_pipe3clicked);

            stage.removeSprite(stage.getSprite(SFE_PipeButtonId + "3"));

            ((ImageSprite)stage.getSprite(SFE_PipeImageId + "3")).setImage(loadImageCopy(SFE_PipeOutputImage, stage));

            stopSound(SFE_ConvertingSoundPath);
            playSound(SFE_EjectSound);

            // getPipePosition(2) exists only in the three-pipe row, matching that this method is
            // reached only with three pipes.
            stage.getSprite(SFE_tpPipeId + 3).addAnimationStep(new ClipAnimationStep(1000, getPipePosition(2) + 16, 420));

            TextPanelSprite pipeTP2 = (TextPanelSprite)stage.getSprite(SFE_winLabelId + 3);
            pipeTP2.addAnimationStep(new ClipAnimationStep(1000));
            pipeTP2.addAnimationStep(new ClipAnimationStep(1, 0xFF, false));

            finishConversion();
        } catch (SFConverter$ArrayOutOfBoundsException e) {
        }
    }

    /**
     * Ejects pipe 2; with a third pipe it restarts the loop sound after 1000 ms, switches pipe 3
     * to the processing image, arms its stop button and schedules its automatic eject 3000 ms
     * later, otherwise it finishes.
     */
    private final void ejectPipe2() {
        try {
            Platform.cancelTimer(SFE_pipe2clicked);

            stage.removeSprite(stage.getSprite(SFE_PipeButtonId + "2"));

            ((ImageSprite)stage.getSprite(SFE_PipeImageId + "2")).setImage(loadImageCopy(SFE_PipeOutputImage, stage));
            stage.getSprite(SFE_tpPipeId + 2).addAnimationStep(new ClipAnimationStep(1000, getPipePosition(1) + 16, 420));

            TextPanelSprite pipeTP2 = (TextPanelSprite)stage.getSprite(SFE_winLabelId + 2);
            pipeTP2.addAnimationStep(new ClipAnimationStep(1000));
            pipeTP2.addAnimationStep(new ClipAnimationStep(1, 0xFF, false));

            stopSound(SFE_ConvertingSoundPath);
            playSound(SFE_EjectSound);
            // getPipeCount above 2 means a third pipe exists and the chain continues; with exactly
            // two pipes this is the last eject.
            if (getPipeCount() > 2) {
                Platform.scheduleNamed(1000L, SFE_playConvertingSound, new Runnable() {
                    public void run() {
                        try {
                            playSound(SFE_ConvertingSoundPath);
                        } catch (SFConverter$ArrayOutOfBoundsException e) {
                        }
                    }
                });

                ((ImageSprite)stage.getSprite(SFE_PipeImageId + 3)).setImage(loadImage(SFE_PipeProcessingImage, stage));

                ImageSprite button3 = (ImageSprite)stage.getSprite(SFE_PipeButtonId + 3);
                button3.setImage(loadImage(SFE_StopImage, stage));
                button3.setClickFunction("doconvert show:" + 3);
                button3.setHoverImage(loadImage(SFE_StopHoverImage, stage));
                button3.setPressedImage(loadImage(SFE_StopDisabledImage, stage));
                button3.setMouseCursor(handCursor);

                // Automatic eject of pipe 3 after 3000 ms unless the user clicks its stop button
                // first.
                Platform.scheduleNamed(startDelayMillis, SFE_pipe3clicked, new Runnable() {
                    public void run() {
                        try {
                            ejectPipe3();
                        } catch (SFConverter$ArrayOutOfBoundsException e) {
                        }
                    }
                });
            } else {
                finishConversion();
            }
        } catch (SFConverter$ArrayOutOfBoundsException e) {
        }
    }

    /**
     * Ejects pipe 1 and either hands over to pipe 2 or finishes. Painting is resumed in both
     * branches before anything is scheduled, so the paused stage is never left paused.
     */
    private final void ejectPipe1() {
        Platform.cancelTimer(SFE_pipe1clicked);

        stage.pausePainting(200);

        stage.removeSprite(stage.getSprite(SFE_PipeButtonId + "1"));
        ((ImageSprite)stage.getSprite(SFE_PipeImageId + "1")).setImage(loadImageCopy(SFE_PipeOutputImage, stage));

        stage.getSprite(SFE_tpPipeId + 1).addAnimationStep(new ClipAnimationStep(1000, getPipePosition(0) + 16, 420));

        TextPanelSprite pipeTP2 = (TextPanelSprite)stage.getSprite(SFE_winLabelId + 1);
        pipeTP2.addAnimationStep(new ClipAnimationStep(1000));
        pipeTP2.addAnimationStep(new ClipAnimationStep(1, 0xFF, false));

        stopSound(SFE_ConvertingSoundPath);
        playSound(SFE_EjectSound);
        // A second pipe exists: its image switches to processing, its disabled stop button becomes
        // the active one, and its automatic eject is scheduled.
        if (getPipeCount() > 1) {
            Platform.scheduleNamed(1000L, SFE_playConvertingSound, new Runnable() {
                public void run() {
                    try {
                        playSound(SFE_ConvertingSoundPath);
                    } catch (SFConverter$ArrayOutOfBoundsException e) {
                    }
                }
            });

            ((ImageSprite)stage.getSprite(SFE_PipeImageId + 2)).setImage(loadImage(SFE_PipeProcessingImage, stage));

            ImageSprite button2 = (ImageSprite)stage.getSprite(SFE_PipeButtonId + 2);
            button2.setImage(loadImage(SFE_StopImage, stage));
            button2.setClickFunction("doconvert show:" + 2);
            button2.setHoverImage(loadImage(SFE_StopHoverImage, stage));
            button2.setPressedImage(loadImage(SFE_StopDisabledImage, stage));
            button2.setMouseCursor(handCursor);

            stage.resumePainting();

            Platform.scheduleNamed(startDelayMillis, SFE_pipe2clicked, new Runnable() {
                public void run() {
                    try {
                        ejectPipe2();
                    } catch (SFConverter$ArrayOutOfBoundsException e) {
                    }
                }
            });
        } else {
            // Only one pipe: painting resumes before finishConversion, which itself pauses
            // nothing.
            stage.resumePainting();
            finishConversion();
        }
    }

    /**
     * Sends an empty SF_CONVERTER_DOPAYOUT protocol; the result shown to the user does not wait
     * for any answer.
     */
    private final void sendPayout() {
        try {
            Protocol payoutProtocol = chat.getProtocolTranscoder().newProtocol("SF_CONVERTER_DOPAYOUT");
            chat.put(payoutProtocol);
        } catch (SFConverter$ArrayOutOfBoundsException e) {
        }
    }

    /**
     * Called with the server's end protocol, not from within this class. Reads endType and
     * pipeTypes, removes the selection page, moves a gray copy of the chosen list and the chosen
     * icons down, lowers the machine and starts the loop sound. Timers then run: at 2000 ms the
     * machine window moves, at 3000 ms the pipes appear, 2000 ms later processing starts, and 3000
     * ms after that pipe 1 ejects, about 8 s in.
     */
    public void startProcessing(Protocol protocol) {
        try {
            // pipeTypes is appended to, not cleared, so the end protocol must arrive once per
            // window.
            readEndProtocol(protocol);

            stage.pausePainting(200);
            // Clearing the layout before removing the middle group keeps mainLayout from arranging
            // removed sprites.
            mainLayout.removeAll();
            stage.removeGroupRecursive(SFE_MiddleGroupId);
            stage.doLayout();

            TextPanelSprite headerTPS = (TextPanelSprite)stage.getSprite(SFE_HeaderPanelId);
            headerTPS.getPanel().printReplace(buildHeader(pendingHeader), true);

            // A new panel "tpChosen2" prints the chosen list without delete buttons, because the
            // original chosen panel was removed with the middle group.
            TextPanelSprite tpChosenTPS = new TextPanelSprite(10, chat, SFE_ChosenPanelId + "2", SFE_ConstWidth - 80, 200, false, SFE_DefaultPadding, SFE_MaxTextWidth, true);
            TextPanel tpChosenTP = tpChosenTPS.getPanel();
            tpChosenTP.print(buildChosenText(false));
            tpChosenTP.setBackgroundColor(Color.gray);
            tpChosenTP.setParentWindow(frame);
            tpChosenTPS.setAttachmentPoint(AlignmentPoint.TOP_LEFT);
            tpChosenTPS.setAlignmentPoint(AlignmentPoint.TOP_LEFT);
            tpChosenTPS.setGroupID(SFE_AllGroupId);
            tpChosenTPS.addAnimationStep(new AnimationStep(30,60));
            stage.addSprite(tpChosenTPS);

            // Both the copied list and the chosen icons get a move step followed by
            // ClipAnimationStep(0, 0, true) on the same timeline.
            tpChosenTPS.addAnimationStep(new AnimationStep(1000, 30,300));
            tpChosenTPS.addAnimationStep(new ClipAnimationStep(0, 0, true));

            GroupSprite chosenClip = (GroupSprite)stage.getSprite(SFE_ClippingChosenGroup);
            chosenClip.addAnimationStep(new ClipAnimationStep(1000,45,300));
            chosenClip.addAnimationStep(new ClipAnimationStep(0, 0, true));

            TextPanelSprite footerTPS = (TextPanelSprite)stage.getSprite(SFE_tpFooterId);
            footerTPS.getPanel().printReplace("°>{bgImageBox}.noImages.bgColor_W<°"
                                              + "°15[140,140,140]>CENTER<°_"
                                              + "Konvertierung läuft..._",
                                              false);

            // put machine down
            GroupSprite machineGroup = (GroupSprite)stage.getSprite(SFE_MachineGroupId);
            // A clip step of 1000 precedes the move, so the machine's downward movement follows it
            // in sequence.
            machineGroup.addAnimationStep(new ClipAnimationStep(1000));

            machineGroup.addAnimationStep(new AnimationStep(1000, 0, -491));

            stage.resumePainting();

            playSound(SFE_ConvertingSoundPath);

            // All steps of the sequence are named timers, which close cancels when the window is
            // closed mid-animation.
            Platform.scheduleNamed(2000L, "timeToFinishMoveMachine", new Runnable() {
                public void run() {
                    try {
                        ImageSprite callBackMachineBackground = (ImageSprite)stage.getSprite("imgTPBG");
                        callBackMachineBackground.addAnimationStep(new AnimationStep(200, 30, 865));
                    } catch (SFConverter$ArrayOutOfBoundsException e) {
                    }
                }
            });
            Platform.scheduleNamed(startDelayMillis, "timeToShowPipes", new Runnable() {
                public void run() {
                    try {
                        showPipes();
                    } catch (SFConverter$ArrayOutOfBoundsException e) {
                    }
                }
            });
        } catch (SFConverter$ArrayOutOfBoundsException e) {
        }
    }

    /**
     * Creates the pipe group, a white 330 by 40 box at y 54 (394 - 340) on layer 999 and one start
     * image per pipe at y 350, then schedules buildPipes 2000 ms later.
     */
    private final void showPipes() {
        try {
            stage.pausePainting(200);
            GroupSprite pipeGroup = new GroupSprite(SFE_PipeGroupId);
            pipeGroup.setAlignmentPoint(AlignmentPoint.TOP_LEFT);
            pipeGroup.setSize(SFE_ConstWidth,SFE_ConstHeight);
            pipeGroup.setPosition(0,0);
            stage.addSprite(pipeGroup);

            // white box hiding what lies behind the pipes
            ColorBoxSprite paintBox = new ColorBoxSprite(999, "hideBehindPipe", Color.white, 330, 40);
            paintBox.setGroupID(SFE_PipeGroupId);
            paintBox.addAnimationStep(new AnimationStep(0, 394 - 340));
            stage.addSprite(paintBox);

            int amount = getPipeCount();

            // Pipe ids are numbered from 1, e.g. "imgPipe1", matching the ids the eject methods
            // look up.
            for (int i = 0; i < amount; i++) {
                ImageSprite pipe = new ImageSprite(SFE_OverLayerImages, SFE_PipeImageId + (i + 1), loadImageCopy(SFE_PipeStartImage, stage));
                pipe.setAlignmentPoint(AlignmentPoint.TOP_LEFT);
                pipe.setAttachmentPoint(AlignmentPoint.TOP_LEFT);
                pipe.addAnimationStep(new AnimationStep(getPipePosition(i), 350));
                pipe.setGroupID(SFE_PipeGroupId);
                stage.addSprite(pipe);
            }

            stage.resumePainting();

            Platform.scheduleNamed(2000L, "timeToStartProcessing", new Runnable() {
                public void run() {
                    try {
                        buildPipes();
                    } catch (SFConverter$ArrayOutOfBoundsException e) {
                    }
                }
            });
        } catch (SFConverter$ArrayOutOfBoundsException e) {
        }
    }

    /**
     * Switches pipe 1 to processing, adds a stop button under each pipe (only the first clickable,
     * the rest showing the disabled image), the first item icon and a summary label per pipe, then
     * schedules the automatic eject of pipe 1 after 3000 ms.
     */
    private final void buildPipes() {
        try {
            stage.pausePainting(200);
            ((ImageSprite)stage.getSprite(SFE_PipeImageId + "1")).setImage(loadImage(SFE_PipeProcessingImage, stage));

            int amount = getPipeCount();

            for (int i = 0; i < amount; i++) {
                ImageSprite button;
                // Pipe 1 is the only active one at first; later pipes get click function, hover,
                // pressed image and hand cursor when the previous pipe is ejected.
                if (i == 0) {
                    button = new ImageSprite(8, SFE_PipeButtonId + (i + 1), loadImage(SFE_StopImage, stage));
                    button.setClickFunction("doconvert show:" + (i + 1));
                    button.setHoverImage(loadImage(SFE_StopHoverImage, stage));
                    button.setPressedImage(loadImage(SFE_StopDisabledImage, stage));
                    button.setMouseCursor(handCursor);
                } else {
                    button = new ImageSprite(8, SFE_PipeButtonId + (i + 1), loadImage(SFE_StopDisabledImage, stage));
                }
                button.setAlignmentPoint(AlignmentPoint.TOP_LEFT);
                button.setAttachmentPoint(AlignmentPoint.TOP_LEFT);
                button.addAnimationStep(new AnimationStep(getPipePosition(i) + 5, 410));
                button.setGroupID(SFE_PipeGroupId);
                stage.addSprite(button);
            }

            for (int i = 0; i < amount; i++) {
                // Sprite ids "tpPipe1" and onward match the ids the eject methods animate; only
                // the first item of each pipe list is shown.
                ConvertibleSprite[] sprites = buildConvertibleSprites(pipeTypes, i, SFE_tpPipeId + (i + 1), SFE_DefaultArrayLayer);
                sprites[0].setAttachmentPoint(AlignmentPoint.TOP_LEFT);
                sprites[0].setAlignmentPoint(AlignmentPoint.TOP_LEFT);
                sprites[0].addAnimationStep(new AnimationStep(getPipePosition(i) + 16, 320));
                sprites[0].setGroupID(SFE_PipeGroupId);
                stage.addSprite(sprites[0]);

                String text = getChosenSummary(pipeTypes, i);

                TextPanelSprite pipeTP = new TextPanelSprite(1000, chat, SFE_winLabelId + (i + 1), 110, 50, false, SFE_DefaultPadding, SFE_MaxTextWidth, true);
                TextPanel pipeLabelTP = pipeTP.getPanel();
                pipeLabelTP.print("°>CENTER<°" + text);
                pipeLabelTP.setParentWindow(frame);
                pipeTP.setAlignmentPoint(AlignmentPoint.TOP_LEFT);
                pipeTP.setAttachmentPoint(AlignmentPoint.TOP_LEFT);
                // Labels "winLabel1" and onward start 14 pixels left of their pipe at y 470; the
                // eject methods fade them by these ids.
                pipeTP.addAnimationStep(new AnimationStep(0, getPipePosition(i)-14, 470, 0));
                pipeTP.setGroupID(SFE_PipeGroupId);
                stage.addSprite(pipeTP);
            }

            stage.resumePainting();

            Platform.scheduleNamed(startDelayMillis, SFE_pipe1clicked, new Runnable() {
                public void run() {
                    try {
                        ejectPipe1();
                    } catch (SFConverter$ArrayOutOfBoundsException e) {
                    }
                }
            });
        } catch (SFConverter$ArrayOutOfBoundsException e) {
        }
    }

    /**
     * Concatenates the names of all non-zero entries of one list. Two specific type names get
     * their count in front, one of them divided by 100, so a count of 300 prints as "3.0 "
     * followed by the name; other types show only the name.
     */
    private final String getChosenSummary(ArrayList container, int i) {
        Vector convInfos = ((Protocol)container.get(i)).getArray(SF_Convertible);
        StringBuilder sb = new StringBuilder();

        for (int j = 0; j < convInfos.size(); j++) {
            Protocol convItem = (Protocol)convInfos.get(j);
            String typeName = convItem.getString(SF_Convertible_Name);
            int count = convItem.getInt(SF_Convertible_Count);

            if (count == 0) {
                continue;
            }

            if (typeName.equals("Knuddel")) {
                sb.append(count/100.0);
                sb.append(" ");
            } else if (typeName.equals("Diamantsplitter")) {
                sb.append(count);
                sb.append(" ");
            }

            sb.append(typeName);
        }

        return sb.toString();
    }

    /**
     * Concatenates each type's sprite array, null slots included, so two types with 3 and 2
     * entries give an array of length 5; addChosenGroup skips the nulls.
     */
    private final ConvertibleSprite[] buildAllConvertibles(ArrayList container, String groupId) {
        try {
            ConvertibleSprite[] result = new ConvertibleSprite[0];

            for (int i = 0; i < container.size(); i++) {
                ConvertibleSprite[] typeSprites = buildConvertibleSprites(container, i, groupId, SFE_DefaultArrayLayer);
                ConvertibleSprite[] newResult = new ConvertibleSprite[result.length + typeSprites.length];

                System.arraycopy(result, 0, newResult, 0, result.length);
                System.arraycopy(typeSprites, 0, newResult, result.length, typeSprites.length);

                result = newResult;
            }
            return result;
        } catch (SFConverter$ArrayOutOfBoundsException e) {
        }
        return null;
    }

    /**
     * The result array has one slot per entry; entries with count 0 leave their slot null, so
     * indices stay aligned with the item array.
     */
    private final ConvertibleSprite[] buildConvertibleSprites(ArrayList container, int i, String groupId, int layer) {
        Vector convInfos = ((Protocol)container.get(i)).getArray(SF_Convertible);
        String typeName = getTypeName((Protocol)container.get(i));

        ConvertibleSprite[] sprites = new ConvertibleSprite[convInfos.size()];
        for (int j = 0; j < convInfos.size(); j++) {
            Protocol convItem = (Protocol)convInfos.get(j);
            int shortId = convItem.getShort(SF_Convertible_shortId);
            String image = convItem.getString(SF_Convertible_Image);
            String name = convItem.getString(SF_Convertible_Name);
            int count = convItem.getInt(SF_Convertible_Count);

            if (count == 0) {
                continue;
            }

            sprites[j] = createConvertibleSprite(image, layer, groupId, name, shortId, typeName);
        }
        return sprites;
    }

    /**
     * Builds the details of category i into content group groupName under the clip group. Each
     * non-zero entry gets an icon arranged by the layout and an info panel at y = j * 51 + 5
     * showing the remaining count: the available count minus the chosen amount, minus 100 more for
     * one type while paying. With 40 available and 15 chosen the row shows 25 with buttons for 1
     * and 10.
     */
    private final void addCategoryGroup(ArrayList container, int i, String groupId, int layer, MultiLayout layout, String groupName, String clippingGroupId) {
        try {
            Vector convInfos = ((Protocol)container.get(i)).getArray(SF_Convertible);
            String typeName = getTypeName((Protocol)container.get(i));

            // Array sized to all entries, used only for the content group's height.
            ConvertibleSprite[] sprites = new ConvertibleSprite[convInfos.size()];

            GroupSprite clip = new GroupSprite(groupName, clippingGroupId);
            clip.addComponentListener(layout);
            clip.setGenerateComponentEvents(true);
            clip.setAttachmentPoint(AlignmentPoint.TOP_LEFT);
            clip.setAlignmentPoint(AlignmentPoint.TOP_LEFT);
            clip.addAnimationStep(new AnimationStep(0, 0));
            stage.addSprite(clip);
            clip.setSize(SFE_ConvertibleSpriteWidth, sprites.length * SFE_ConvertibleSpriteHeight);

            layout.add(new LayoutSpacer(null), new Object[] {
                           Orientation.Vertical, 12});

            for (int j = 0; j < convInfos.size(); j++) {
                Protocol convItem = (Protocol)convInfos.get(j);
                int shortId = convItem.getShort(SF_Convertible_shortId);
                String image = convItem.getString(SF_Convertible_Image);
                String name = convItem.getString(SF_Convertible_Name);
                int count = convItem.getInt(SF_Convertible_Count);

                if (count == 0) {
                    continue;
                }

                // While paying, 100 units of the type named here are withheld from the displayed
                // count and from the add buttons.
                if (!useFeature) {
                    if (typeName.equals("Diamantsplitter")) {
                        count -= 100;
                    }
                }

                // Subtracting what is already chosen keeps the add buttons from offering more than
                // remains.
                int alreadyChosenCount = getChosenCount(typeName, shortId);
                count = count - alreadyChosenCount;

                ConvertibleSprite itemSprite = createConvertibleSprite(image, layer, groupId, name, shortId, typeName);
                sprites[j] = itemSprite;

                // When detailsLoading is true the rebuild stops before adding this row, leaving
                // the details partly filled.
                if (detailsLoading) {
                    // another category was requested meanwhile
                    return;
                }

                itemSprite.setGroupID(groupName);
                stage.addSprite(itemSprite);
                itemSprite.setAttachmentPoint(AlignmentPoint.TOP_LEFT);
                itemSprite.setAlignmentPoint(AlignmentPoint.TOP_LEFT);
                itemSprite.setPreferredSize(SFE_ConvertibleSpriteWidth, SFE_ConvertibleSpriteHeight);
                layout.add(itemSprite, new Object[] {
                               new Insets(0, 5, 0, 0), Orientation.Vertical, "FIX_PREFERRED_SIZE",
                               "RELATIVE", SFE_ConvertibleSpriteHeight + 1
                           });

                // info window
                TextPanelSprite infoTPS = new TextPanelSprite(SFE_DefaultArrayLayer, chat, SFE_detailsInfoPanelId + j, SFE_detailsFeatureWidth, 55, false, SFE_DefaultPadding, SFE_MaxTextWidth, true);
                // Info panel ids "testTP0" and onward use the entry index, so they stay unique
                // within one category.
                TextPanel infoTP = infoTPS.getPanel();
                infoTP.setBackgroundColor(Color.white);
                infoTP.setParentWindow(frame);
                infoTPS.setGroupID(groupName);
                infoTPS.setAttachmentPoint(AlignmentPoint.TOP_LEFT);
                infoTPS.setAlignmentPoint(AlignmentPoint.TOP_LEFT);
                infoTPS.addAnimationStep(new AnimationStep(0, j*(SFE_ConvertibleSpriteHeight + 1) + 5));
                stage.addSprite(infoTPS);

                StringBuilder sb = new StringBuilder();
                // i is the category index and j the entry index; both go into the "choose"
                // commands of the add buttons.
                appendHeaderRow(sb, name, count, i, j);
                infoTP.printReplace(sb.toString(), true);
                sb = new StringBuilder();
            }
        } catch (SFConverter$ArrayOutOfBoundsException e) {
        }
    }

    /**
     * The image string holds normal and hover frame lists separated by "²", each split on "<>";
     * "a.gif<>b.gif²c.gif" yields normal {a.gif, b.gif} and hover {c.gif}, and without "²" the
     * hover list is the normal one. The id is groupName when given, otherwise "smi:" plus the item
     * name.
     */
    private final ConvertibleSprite createConvertibleSprite(String image, int layer, String groupName, String name, int shortId, String typeName) {
        String[] imageAndHover = image.split("²");
        String[] normal = imageAndHover[0].split("<>");
        String[] hover = imageAndHover.length == 1 ? normal : imageAndHover[1].split("<>");

        ConvertibleSprite sprite = new ConvertibleSprite(layer, groupName != null ? groupName : "smi:" + name, "pics/",
                normal, hover, chat);

        // This default group is overridden by every caller in this class through setGroupID before
        // or after adding the sprite.
        sprite.setGroupID(SFE_ContentScrollBoxWinId);
        sprite.setClip(new Rectangle(SFE_ConvertibleSpriteWidth, SFE_ConvertibleSpriteHeight));
        sprite.setSize(SFE_ConvertibleSpriteWidth, SFE_ConvertibleSpriteHeight);
        sprite.setLoadIndicatorLayer(layer + 1);
        sprite.setLoadIndicator(loadIndicator);
        sprite.setShowDelay(100L);
        sprite.setFadeInTime(150L);
        sprite.setFadeOutTime(150L);
        // For these type names a click sends "/code sid~sfConverter:?:<id>" through
        // actionPerformed; the next four names use the "serie:+LOid<id>" form, and all other types
        // get no click function.
        if (typeName.equals("Smiley") || typeName.equals("Setzling") || typeName.equals("Einmalfeature")) {
            sprite.setMouseCursor(handCursor);
            sprite.setClickFunction("doconvert²/code sid~sfConverter:?:" + shortId);
        } else if (typeName.equals("Code") || typeName.equals("Kalender") || typeName.equals("Premium Weltreiseticket") || typeName.equals("Flugzeugupgrade")) {
            sprite.setMouseCursor(handCursor);
            sprite.setClickFunction("doconvert²/code sid~sfConverter:serie:+LOid" + shortId);
        }
        return sprite;
    }

    /**
     * Looks up the x position in the row for the current pipe count, e.g. three pipes and index 1
     * give 330. Any lookup outside the table (no pipes, more than three, or index beyond the
     * count) is caught, logged to standard output and answered with 0.
     */
    private final int getPipePosition(int index) {
        try {
            int amount = getPipeCount();
            return pipePositions[amount - 1][index];
        } catch (Exception e) {
            System.out.println("SFConverter. no Pipe position:" + index + " for nr pipes:" + pipeTypes.size());
            return 0;
        }
    }

    /**
     * Size of pipeTypes; 0 is returned only if that caught exception type occurs.
     */
    private final int getPipeCount() {
        try {
            return pipeTypes.size();
        } catch (SFConverter$ArrayOutOfBoundsException e) {
        }
        return 0;
    }

    /**
     * Stores the end type in the static field and appends every result list to pipeTypes in
     * protocol order, which becomes the pipe order.
     */
    private final void readEndProtocol(Protocol sfConverterEnd) {
        endType = sfConverterEnd.getConstAsOrdinal("SFCONVERTER_ENDTYPE");
        Vector payoutTypes = sfConverterEnd.getArray(SF_Convertible_List);

        for (Object x : payoutTypes) {
            pipeTypes.add((Protocol)x);
        }
    }

    /**
     * Failure means exactly one result list whose type name equals the one compared here; any
     * other result, including several lists, counts as success. pipeTypes must not be empty.
     */
    private final boolean isFailure() {
        String name1 = getTypeName(pipeTypes.get(0));
        if (pipeTypes.size() == 1 && name1.equals("Asche")) {
            return true;
        }
        return false;
    }

    /**
     * Shows the TEXT field of a message protocol in a 375-pixel overlay with a close button that
     * sends buttoncancel.
     */
    public void showMessage(Protocol sfConverterMessage) {
        try {
            String text = sfConverterMessage.getString("TEXT");

            StringBuilder sb = new StringBuilder();
            sb.append(text);

            sb.append("#°+9530°");
            sb.append(buildButton("Schließen", "buttoncancel", 150));

            showOverlay(sb.toString(), 375);
        } catch (SFConverter$ArrayOutOfBoundsException e) {
        }
    }

    // Test Function
    public static void openTestWindow(GroupChat chat) {
        // Separate window with its own stage that, 3000 ms after creation, prints 5000 detail rows
        // into one panel and writes the elapsed milliseconds measured by StopWatch to standard
        // output.
        try {
            Stage stage = new Stage(chat, SFE_ConstWidth, SFE_ConstHeight, 10000, 10000);
            stage.setName(SFE_ConstChannelName);
            stage.setScalingEnabled(false);
            stage.setClipOffscreenSpritesEnabled(true);
            stage.setBackground(Color.white);
            final Frame frame = new ConverterFrame();
            frame.setLayout(new BorderLayout());
            frame.add(BorderLayout.CENTER, stage);
            frame.setSize(SFE_ConstWidth, SFE_ConstHeight);
            frame.setResizable(false);
            frame.setTitle("TEST");

            Sprite testGroup = stage.addGroup("testAll");
            testGroup.setPosition(0, 0);

            TextPanelSprite tpSprite = new TextPanelSprite(10, chat, "testTP", 400, 300, false, 10, 100, true);
            final TextPanel tp = tpSprite.getPanel();
            tp.setBackgroundColor(Color.white);
            tp.setParentWindow(frame);
            tpSprite.setGroupID("testAll");
            tpSprite.setAttachmentPoint(AlignmentPoint.TOP_LEFT);
            tpSprite.setAlignmentPoint(AlignmentPoint.TOP_LEFT);
            tpSprite.addAnimationStep(new AnimationStep(0, 0));
            stage.addSprite(tpSprite);

            Platform.schedule(3000L, new Runnable() {
                                 public void run() {
                                     try {
                                         final int amount = 5000;

                                         StopWatch stopWatch = new StopWatch();
                                         stopWatch.start();

                                         StringBuilder sb = new StringBuilder();

                                         // Each row uses count 10, so it carries the add buttons
                                         // for 1 and 10 and category index 0 in its commands.
                                         for (int i = 0; i < amount; i++) {
                                             appendItemRow(sb, "item" + i, 10, 0, i);
                                         }

                                         TextPanelSprite testSprite = (TextPanelSprite)stage.getSprite("testTP");

                                         testSprite.getPanel().printReplace(sb.toString(), true);

                                         stopWatch.stop();
                                         System.out.println("stopWatch.getMilliTimeElapsed(): " + stopWatch.getMilliTimeElapsed());
                                     } catch (SFConverter$ArrayOutOfBoundsException e) {
                                     }
                                 }
                             });

            testGroup.doLayout();
            frame.setVisible(true);
        } catch (SFConverter$ArrayOutOfBoundsException e) {
        }
    }

    /**
     * Public static access to appendHeaderRow; exceptions of the caught type are swallowed and
     * leave sb with whatever was appended before.
     */
    public static void appendItemRow(StringBuilder sb, String name, int count, int i, int j) {
        try {
            appendHeaderRow(sb, name, count, i, j);
        } catch (SFConverter$ArrayOutOfBoundsException e) {
        }
    }

}
