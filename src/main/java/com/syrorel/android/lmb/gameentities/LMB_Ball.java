/*
 * Holds one ball's mutable game state: position, velocity and acceleration vectors, size,
 * rendering data such as bitmaps, vertex arrays, alpha and tint, and the jump-charge state. A
 * physics step can fold acceleration into velocity with calculateVelocity and then move the ball
 * with the incrementPos methods; getDeltaPos then measures movement against lastPosition. The jump
 * charge counter drives the tint computed by calculateRGB, which the renderer reads back through
 * getRed, getGreen and getBlue. unload releases the bitmaps and leaves the texture grid unusable.
 */
package com.syrorel.android.lmb.gameentities;

import android.graphics.Bitmap;

import com.syrorel.android.lmb.utils.LMB_Settings;

import structs.LMB_Vector;

// Stores all the attributes for a ball

public class LMB_Ball {

    public static final int GL_OBJECT_SIZE = 336;
    
    // Position, vPositions, velocity and accelerations with respect to x,y and z
    private LMB_Vector position      = new LMB_Vector(0,0,0);
    /**
     * The vector setters store the caller's object itself, so later setPosX or increment calls
     * also change that caller's vector, and the reverse.
     */
    private LMB_Vector pVector       = new LMB_Vector(0,0,0);
    private LMB_Vector sVector       = new LMB_Vector(0,0,0);
    private LMB_Vector velocity      = new LMB_Vector(0,0,0);
    private LMB_Vector acceleration  = new LMB_Vector(0,0,0);
    /**
     * Baseline for getDeltaPosX and getDeltaPosY. If the same object as position is passed to
     * setLastPosition, both deltas stay zero.
     */
    private LMB_Vector lastPosition  = new LMB_Vector(0,0,0);
    
    public Bitmap ballTextures[][] = new Bitmap[4][4];  // Pre-allocated ball textures
    
    public Bitmap decodedTexture;                           // Decode texture specified by the app
    public int displayTextures[] = new int[4];
    /**
     * Parallel to displayTextures: four alpha slots, with only the first starting fully opaque.
     */
    public double displayAlphas[] = { 1.0, 0,0,0};

    public double angleX = 0;       // Current angle of the ball.
    public double angleY = 0;

    // We are going to calculate and store the vertex locations so we do
    // not have to re-create them each loop.  We will do ball vertices here
    // since we only will have one ball.
    private float[] pixVertices = new float[8];  // Pixel coordinates
    private float[] vertices    = new float[8];  // GL Coordinates
    private float[] vertices3D  = new float[12];

   //These will change in the charge Mechanic 
    private float red = 1.0f;
    private float blue = 1.0f;
    private float green = 1.0f;

    public double initBallSize = 25;
    /**
     * Field initializers copy initBallSize once, at construction (25), so a later setInitBallSize
     * does not change startBallSize or regBallSize.
     */
    public double startBallSize = initBallSize;
    public  final double regBallSize = initBallSize;
    public  final double miniBallSize = 13;
    public  final double bigBallSize = 40;


    private boolean onPlatform = false;

    private long texture;      // Texture id info
    private float alpha;       // Alpha value of the image
    private double width, height, tall;
    private double rotation;	// Rotation amount of the object
    private int strength;      // Strength of the ball
    private double timer;      // Any miscellaneous time the object needs
    private int idNo;          // Unique id of the object
    private int type;          // Type of ball
    private boolean visible;   // Is object visible
    private int mScreenWidth;
    private int mScreenHeight;


   //Charge Mechanic
    private int jumpChargeTime = 0;
    /**
     * calculateRGB works in two halves of this limit: with integer division, 30 / 2 gives 15 ticks
     * per half.
     */
    public final int JUMP_CHARGE_MAX = 30;

    private boolean bReadyJump = false;
    private boolean falling = false;

    /**
     * The screen size is read once from the LMB_Settings singleton. A later change there is not
     * seen unless the setters are called again.
     */
    public LMB_Ball(){
    	LMB_Settings settings = LMB_Settings.getInstance();
    	setScreenWidth(settings.getScreenWidth());
    	setScreenHeight(settings.getScreenHeight());
    }

    public void setPosition(LMB_Vector position){
        this.position = position;
    }

    public LMB_Vector getPosition(){
        return position;
    }

    public void setpVector(LMB_Vector pVector){
        this.pVector = pVector;
    }

    public LMB_Vector getpVector(){
        return pVector;
    }

    public void setSVector(LMB_Vector sv){
        this.sVector = sv;
    }

    public LMB_Vector getSVector(){
        return sVector;
    }

   // Velocity Vector with respect to x,y and z
    public void setVelocity(LMB_Vector velocity){
        this.velocity = velocity;
    }

    public LMB_Vector getVelocity(){
        return velocity;
    }
 
    public void setAcceleration(LMB_Vector acceleration){
        this.acceleration = acceleration;
    }

    /**
     * Writes into the current acceleration object instead of replacing it, so z is kept, and any
     * holder of that object sees the change.
     */
    public void setAccelerationXY(double ax, double ay) {
    	this.acceleration.x = ax;
        this.acceleration.y = ay;
    }
    public LMB_Vector getAcceleration(){
        return this.acceleration;
    }

    public void setLastPosition(LMB_Vector lpos){
        this.lastPosition = lpos;
    }


    // Height and Width with respect to x,y and z
    public void setWidth(double width){
        this.width = width;
    }

    public double getWidth(){
        return this.width;
    }

    public void setHeight(double height){
        this.height = height;
    }

    public double getHeight(){
        return this.height;
    }

    public void setTall(double tall){
        this.tall = tall;
    }

    public double getTall(){
        return this.tall;
    }
 
    // texture
    public void setTexture(long idNo){
        this.texture = idNo;
    }

    public long getTexture(){
        return this.texture;
    }  

    // alpha setting 
    public void setAlpha(float a){
        this.alpha = a;
    }

    public float getAlpha(){
        return this.alpha;
    }

    /**
     * Each array setter replaces the reference instead of copying into the existing array.
     */
    public void setPixVertices(float[] v){
        this.pixVertices = v;
    }
 
    public float[] getPixVertices(){
        return this.pixVertices;
    }

    public void setVertices(float[] v){
        this.vertices = v;
    }
 
    public float[] getVertices(){
        return this.vertices;
    }

  public void setVertices3D(float[] v){
        this.vertices3D = v;
    }
 
    public float[] getVertices3D(){
        return this.vertices3D;
    }
    public void setRotation(double r){
        rotation = r;
    }

    public double getRotation(){
        return rotation;
    }
	 
    public void setVisible(boolean v){
        this.visible = v;
    }

    public boolean isVisible(){
        return this.visible;
    }

    public void setStrength(int str){
        this.strength = str;
    }

    public int getStrength(){
        return this.strength;
    }


    public void setTimer(double t){
        this.timer = t;
    }

    public double getTimer(){
        return this.timer;
    }
    public void setIdNo(int idNo){
        this.idNo = idNo;
    }

    public int getIdNo(){
        return this.idNo;
    }

    public void setType(int type){
        this.type = type;
    }

    public int getType(){
        return this.type;
    }

    public void setScreenWidth(int width){
        this.mScreenWidth = width;
    }

    public int getScreenWidth(){
        return this.mScreenWidth;
    }

    protected void setScreenHeight(int height){
        this.mScreenHeight = height;
    }

    protected int getScreenHeight(){
        return this.mScreenHeight;
    }

    public void setInitBallSize(double bsize){
        this.initBallSize = bsize;
    }

    public double getInitBallSize(){
        return this.initBallSize;

    }
 
    /**
     * Sets width and height to the current initBallSize, so calling setInitBallSize first changes
     * the size applied here.
     */
    public void initBall(){

        setWidth(initBallSize);
        setHeight(initBallSize);
        setRotation(0);
    }

   //<-------------------------------------------------------->
    public double getPosX(){
        return position.x;
    }

    public double getPosY(){
        return position.y;
    }

    public double getPosZ(){
        return position.z;
    }

    public void setPosX(double pos){
       position.x =  pos;
    }

    public void setPosY(double pos){
       position.y = pos;
    }
    public void setPosZ(double pos){
       position.z = pos;
    }

   //<----------------------------------------------->

    public double getVelX(){
        return velocity.x;
    }

    public double getVelY(){
        return velocity.y;
    }

    public double getVelZ(){
        return velocity.z;
    }

    public void setVelX(double vel){
       velocity.x = vel;
    }

    public void setVelY(double vel){
       velocity.y = vel;
    }
    public void setVelZ(double vel){
       velocity.z = vel;
    }
    /**
     * Scales only z. For example, a multiplier of 0.5 turns a z velocity of 8 into 4.
     */
    public void setVelZMultiplier(double multi){
       velocity.z *= multi;
    }

    //<----------------------------------------------------->
    // Adds incrementations to the working position of the ball.
    public void incrementPosX(double deltaX) {
	// A NaN delta is ignored so it cannot make the position NaN for good. Infinite deltas still
	// pass. The velocity and acceleration increments below have no such check.
	if (!Double.isNaN(deltaX))
	    position.x += deltaX;
    }
    public void incrementPosY(double deltaY) {
       if (!Double.isNaN(deltaY))
	       position.y += deltaY;
    }
    public void incrementPosZ(double deltaZ) {
       if (!Double.isNaN(deltaZ))
	       position.z += deltaZ;
    }


    public void incrementVel(LMB_Vector newVel ) {
       velocity.x +=newVel.x;
       velocity.y +=newVel.y;
       velocity.z += newVel.z;
    }

    public void incrementVelZ(double new_velZ) {
       velocity.z += new_velZ;
    }

    public void incrementAccel(LMB_Vector newAccel ) {
       acceleration.x += newAccel.x ;
       acceleration.y += newAccel.y ;
       acceleration.z += newAccel.z ;
    }

    public void incrementPVectorX(double dx ){
    	pVector.x += dx;
    }


    public void incrementPVectorY(double dy ){
    	pVector.y += dy;
    }

   // <------------------------------------------------------------->
   // Returns a delta values of both axis
    public double getDeltaPosX() { return position.x - lastPosition.x; }
    /**
     * Movement since lastPosition was last set. For example, x at 110 with a last x of 100 gives
     * 10.
     */
    public double getDeltaPosY() { return position.y - lastPosition.y; }

   // Sets x and y values of the velocity 
    public void setVelocityXY(LMB_Vector newVel){
       // Copies only the x and y components into the existing velocity, leaving z and the caller's
       // vector unshared.
       velocity.x = newVel.x;
       velocity.y = newVel.y;
    }

    /**
     * The y term is subtracted, so y acceleration acts with the opposite sign. For example, with
     * ay = 2 and a factor of 0.5, velocity.y drops by 1 while the same ax would raise velocity.x
     * by 1. z is not changed.
     */
    public void calculateVelocity(double physicsFactor) {
       velocity.x += (acceleration.x * physicsFactor);
       velocity.y -= (acceleration.y * physicsFactor);
       // assuming no acceleration in z axis
    }

    public void setFalling(boolean val){
	falling = val;
    }

    public boolean isFalling(){
       return this.falling;
    }
   
    /**
     * Clears only the falling flag. The platform flag, the ready-jump flag and the charge time
     * stay as they were.
     */
    public void reInitBall(){
	setFalling(false);
    }

    public void setOnPlatform(boolean val){
	onPlatform = val;
    }

    public boolean isOnPlatform(){
	return onPlatform;
    }
    
    public void unload(){
        // Each bitmap is recycled and then nulled, so it is not recycled twice.
        if(decodedTexture!=null){
            decodedTexture.recycle();
            decodedTexture = null;
        }
        for(int i=0; i< ballTextures.length; i++){
            for(int j=0; j<ballTextures[i].length; j++){
                if(ballTextures[i][j]!=null){
                    ballTextures[i][j].recycle();
                    ballTextures[i][j] = null;
                }
            }
        }
        // After this, ballTextures is null, so any later use of it, including a second unload,
        // throws NullPointerException.
        ballTextures = null;
    }

    public void setJumpChargeTime(int val){
        this.jumpChargeTime = val;
    }

     public int getJumpChargeTime(){
        return this.jumpChargeTime;
    }

    /**
     * Adds without bounds. calculateRGB takes the value modulo 15 for its fades, so values past
     * the limit repeat the second-half colours.
     */
    public void incrementJumpChargeTime(int val){
        jumpChargeTime += val;
    }

    public void setReadyJump(boolean val){
        this.bReadyJump = val;
    }

    public boolean isReadyJump(){
        return this.bReadyJump;
    }

    public float getRed(){
        return this.red;
    }

    public float getBlue(){
        return this.blue;
    }

    public float getGreen(){
        return this.green;
    }

// These is the color calculations for the chargeMechanic
    public void calculateRGB(){

       double redDiff = 0;
       double greenDiff = 0;

       int firstCheck;
       int lastCheck;

	// firstCheck and lastCheck are exactly one 1 and one 0 for any charge time, which selects the
	// formula for the first or second half below.
	if(getJumpChargeTime() < JUMP_CHARGE_MAX / 2)
		firstCheck = 1;
	else
		firstCheck = 0;
        
	if(getJumpChargeTime() >= JUMP_CHARGE_MAX / 2)
		lastCheck = 1;
	else
		lastCheck = 0;

	// The modulo result is cast to double before dividing, so this is a fraction in [0, 1) within
	// the current half. For example, 21 % 15 = 6, and 6 / 15 = 0.4.
	redDiff = (double)(getJumpChargeTime() % (JUMP_CHARGE_MAX / 2)) / (JUMP_CHARGE_MAX / 2);
	greenDiff = redDiff;

	// First half (charge under 15): red is 1 - redDiff, green is 1, and blue is 1 - charge/15, so
	// at 6 the colour is (0.6, 1, 0.6). Second half: red is redDiff, green is 1 - redDiff and blue
	// is 0, so at 21 the colour is (0.4, 0.6, 0). At 15 and 30 the modulo is 0, which gives (0, 1,
	// 0).
	red = (float)((double)(firstCheck)*(1 - redDiff) + (double)(lastCheck)*(redDiff)); 
	green = (float)((double)(firstCheck) + (double)(lastCheck)*(1 - greenDiff));
	blue = (float)((double)(firstCheck)*(1 - ((double)getJumpChargeTime()/(double)(JUMP_CHARGE_MAX/2))));

    }

}
