/*
 * Advances the ball by one physics step on a grid-based level, and keeps a moving spotlight
 * following it. Level cells are read under the ball and at points on a circle around it. These
 * samples become floor, barrier, impassable, platform and falling summaries with a direction (xA,
 * yA), a count and flags. The summaries then drive edge pulls, bounces, push-outs, friction and
 * magnet forces before velocity is clamped and position integrated. updatePhysics is the only
 * per-step entry point and calls the steps in a fixed order, because later steps read summaries
 * that earlier steps store in the shared LMB_GameData. A moving platform's velocity is added
 * before the position update and taken back out after it.
 */
package com.syrorel.android.lmb;

import com.syrorel.android.lmb.gameentities.LMB_Ball;
import com.syrorel.android.lmb.utils.DebugMsg;
import com.syrorel.android.lmb.utils.LMB_Settings;

import java.util.ArrayList;

import structs.LMB_FloorEffect;
import structs.LMB_GLObject;
import structs.LMB_GameData;
import structs.LMB_LevelData;
import structs.LMB_Platform;
import structs.LMB_Vector;

/**
 * Holds only references to shared game data, level data, the ball and the sound manager, so every
 * step reads and writes state that other parts of the game also see.
 */
public class LMB_PhysicsManager {
    /**
     * Level grid of cell codes, one byte[] per row, read by getLevelData as [row y][column x].
     */
    public ArrayList<byte[]>                mBLevelArray;
    /**
     * Cosine of 45 degrees, used by calculateEdgeBounce to split a bounce evenly between vertical
     * and lateral.
     */
    private final double                    ONE_OVER_SQRT_2 = 1/Math.sqrt(2);
    /**
     * Cosine of 30 degrees, used by calculateEdgeBounce for the steep and the shallow bounce
     * angles.
     */
    private final double                    SQRT_3_OVER_2   = 0.5*Math.sqrt(3.0);

    private LMB_GameData mGameData ;
    private LMB_LevelData mLevelData;
    private LMB_Ball mBall;
    
    private LMB_SoundManager mSoundMgr;
    /**
     * Selects 16 or 32 probe points on the circle in checkCollision.
     */
    enum Precision { e32, e16 }
    /**
     * Selects which cell test checkFloorForceLevelData applies for getFloorForce.
     */
    enum CheckFloorForce { floorForce, wallFloorForce, wallFloorForceInner, floorNoPlatform }
    /**
     * Selects which cell test checkLevelData applies for checkCollision.
     */
    enum CheckData { barrier, impassable, falling }
    
    
    public void updatePhysics()
    {
        mGameData.barrierEffectX = 0;
        mGameData.barrierEffectY = 0;
        
        //update final momentum and position
        
        mGameData.myFloorForce = checkFloorForce(); //following two lines determine attraction to ground
        mGameData.myFloorForceInner = checkFloorForceInner();
        // Refreshes myFloor, myBarrier, myImpass and platformEffect, which updatePlatformPhysics,
        // updateHeight, wallCollison and impassCollison read later in this same step.
        updateAllEdgeEffects();         //file edge effects
        updateFrictionLevel();
        
        //may change friction level
        updatePlatformPhysics();

        updateJumpPadEffect();
        updateSpotLight();
        
        updateWallFloorEffect();
        updateHeight();
        updateVelocity();
        wallCollison();                 //might change velocity vector
        impassCollison();
        updateBumperEffect();           //modifies velocity vectors
        updatePosition();               //position is updated before the platform velocity is taken back out
        // Subtracting the platform velocity here means the platform carries the ball for exactly
        // one position update per step, and that velocity does not build up over steps.
        updatePlatformVelocity();
    }
    
    /**
     * Moves the spotlight like a damped spring toward the ball. Its acceleration is 1% of the
     * offset, so a ball 100 units to the right gives acceleration.x of 1.0. The damping term
     * removes 6% of velocity divided by physReps.
     */
    private void updateSpotLight()
    {
        if(mLevelData.bSpotLightOn)
        {
            LMB_GLObject s = mLevelData.spotLight;
            s.acceleration.x = (mBall.getPosX() - s.position.x)*0.01;
            s.acceleration.y = (mBall.getPosY() - s.position.y)*0.01;
            s.velocity.x += s.acceleration.x*mGameData.getPhysInterval()*(3300.0*mGameData.physReps)
                        - 0.06*s.velocity.x/(mGameData.physReps*1);

            s.velocity.y += s.acceleration.y*mGameData.getPhysInterval()*(3300.0*mGameData.physReps)
                        - 0.06*s.velocity.y/(mGameData.physReps*1);

            s.position.x += s.velocity.x*(mGameData.getPhysInterval()/(mGameData.physReps*1));
            s.position.y += s.velocity.y*(mGameData.getPhysInterval()/(mGameData.physReps*1));
        }
    }
    
    /**
     * Compares squared distances so no square root is needed. For shareWidth 18 the trigger radius
     * is 10 and the threshold is 100. Every overlapping pad within 0.2 in height sets vertical
     * velocity to 40, replacing it rather than adding to it.
     */
    private void updateJumpPadEffect()
    {
        for(int i=0; i < mLevelData.jumpPads.nSprites; i++)
        {
            double r = (square(mBall.getPosX() - mLevelData.jumpPads.sprites.get(i).position.x)
                    + square(mBall.getPosY() - mLevelData.jumpPads.sprites.get(i).position.y));
            if(r < square(mLevelData.jumpPads.shareWidth/1.8) &&
                            Math.abs(mBall.getPosZ() - mLevelData.jumpPads.sprites.get(i).position.z) < 0.2)
                mBall.setVelZ(40);
        }
    }

    /**
     * Undoes the platform boost added by updatePlatformPhysics.
     */
    private void updatePlatformVelocity()
    {
        if(mBall.isOnPlatform())
        {
            int plat = whichPlatform(mBall.getPosX(), mBall.getPosY());
            if(mLevelData.myPlatforms[plat].isMoving)
                mBall.incrementVel(new LMB_Vector(-mLevelData.myPlatforms[plat].object.velocity.x, -mLevelData.myPlatforms[plat].object.velocity.y));
        }

        // Cleared on every step, so the flag is true only during a step in which
        // updatePlatformPhysics set it.
        mBall.setOnPlatform(false);
    }
    /**
     * Applies only when at least one probe point lay over a platform in updateAllEdgeEffects, and
     * only when the ball sits exactly at height 0.
     */
    private void updatePlatformPhysics()
    {
        if(!mGameData.platformEffect.allOff && mBall.getPosZ() == 0.0)
        {
            LMB_FloorEffect top = checkFloorNoPlatform();
            
            //check if we are on platform or not
            int plat = whichPlatform(mBall.getPosX(), mBall.getPosY());
            // top.center is false when the centre cell is outside the regular ground and wall
            // codes. So the boost happens only when the ball's centre relies on the platform, and
            // only after the platform's pause has run out.
            if(mLevelData.myPlatforms[plat].isMoving && mLevelData.myPlatforms[plat].pauseTimer == 0 && !top.center)
            {
                mBall.setOnPlatform(true);
                double extraXV = mLevelData.myPlatforms[plat].object.velocity.x;
                double extraYV = mLevelData.myPlatforms[plat].object.velocity.y;
                mBall.incrementVel(new LMB_Vector(extraXV, extraYV));

            }
        }
    }
    /**
     * Returns the last platform whose rectangle strictly contains the point. It falls back to
     * index 0 when none does, so callers get platform 0 both for "no platform" and for the first
     * one. It also has the side effect of starting a waiting platform.
     */
    private int whichPlatform(double x, double y)
    {
        int ret = 0;
        
        for(int i=0; i < mLevelData.nPlatforms; i++)
        {
            LMB_GLObject object = mLevelData.myPlatforms[i].object;
            if(x > object.position.x - object.width/2.0 && x < object.position.x + object.width/2.0 &&
                    y > object.position.y - object.height/2.0 && y < object.position.y + object.height/2.0)
            {
                ret = i;
            }
        }

        // a waiting platform starts moving once the ball is mostly on it
        if(mLevelData.myPlatforms[ret].waitForBall && !mLevelData.myPlatforms[ret].isMoving)
        {
            // count is the number of the 32 points at half the ball size whose cell lies outside
            // codes 1 to 7 and the tens-1 group. More than 20 of 32 such points means most of the
            // ball is off normal ground, so the platform is set moving after a 20-tick pause.
            LMB_FloorEffect floor = checkFloorNoPlatform();
            if(floor.count > 20)
            {
                mLevelData.myPlatforms[ret].pauseTimer = 20;
                mLevelData.myPlatforms[ret].waitForBall = false;
                mLevelData.myPlatforms[ret].isMoving = true;
            }
        }
        
        return ret;
    }
    /**
     * fixedDT is the physics interval times 3300 divided by physReps, so faster, subdivided steps
     * each apply a smaller share.
     */
    private void updateWallFloorEffect()
    {
        double fixedDT = mGameData.getPhysInterval()*(3300.0/(mGameData.physReps*1));
        
        // The floor-force vectors sum offsets toward probe points that lack ground. Adding them to
        // velocity pulls a ball that is partly over an edge toward the open side, but only while
        // it is near height 0 and not falling.
        if(Math.abs(mBall.getPosZ()) < 0.1 && !mBall.isFalling())
            mBall.incrementVel(new LMB_Vector(mGameData.myFloorForce.xA*fixedDT + mGameData.myFloorForceInner.xA*fixedDT,
                                                mGameData.myFloorForce.yA*fixedDT + mGameData.myFloorForceInner.yA*fixedDT));
        
        // On top of a wall (height near 1) the wall-top vectors are negated, drawing the ball back
        // toward the barrier cells rather than off them.
        if(mBall.getPosZ() > 1.0-0.1 && mBall.getPosZ() < 1.0+0.1)
        {
            LMB_FloorEffect myWallFloorEffect = checkWallFloorForce();
            LMB_FloorEffect myWallFloorEffectInner = checkWallFloorForceInner();
            
            mBall.incrementVel(new LMB_Vector(-myWallFloorEffect.xA*fixedDT - myWallFloorEffectInner.xA*fixedDT,
                            -myWallFloorEffect.yA*fixedDT - myWallFloorEffectInner.yA*fixedDT));
        }
    }
    /**
     * Each bumper overlaps the ball when centre distance is below the sum of half widths and the
     * ball is no higher than 0.4 above it.
     */
    private void updateBumperEffect()
    {
        for(int i=0; i < mLevelData.bumpers.nSprites; i++)
        {
            LMB_GLObject sprite = mLevelData.bumpers.sprites.get(i);
            
            double r = Math.sqrt((square(mBall.getPosX() - sprite.position.x)
                                    + square(mBall.getPosY() - sprite.position.y)));
            
            if(r < mBall.getWidth()/2.0 + mLevelData.bumpers.shareWidth/2.0
                            && mBall.getPosZ() < sprite.position.z + 0.4)
            {
                
                // idNo 0 marks "not in contact", so the impulse is given only on the first step of
                // contact. idNo stays 10 while touching and returns to 0 once apart. The sound and
                // timer still restart on every touching step.
                if(sprite.idNo == 0)
                {
                    double BUMP_POWER = 20;
                    // The impulse points from the bumper centre to the ball, scaled by 20 times
                    // strength. With the ball offset (3, 4), r is 5, and with strength 1 this adds
                    // (12, 16).
                    LMB_Vector newVel = new LMB_Vector((mBall.getPosX() - sprite.position.x)/r*BUMP_POWER*sprite.strength,
                                                    (mBall.getPosY() - sprite.position.y)/r*BUMP_POWER*sprite.strength);
                    mBall.incrementVel(newVel);
                }
                sprite.idNo = 10;
                sprite.active = true;
                mSoundMgr.playSound(LMB_SoundManager.SoundEffects.BUMPER);
                sprite.timer = 5.0;
            }
            else if(sprite.idNo != 0)
                sprite.idNo = 0;
        }
    }
    
    /**
     * Runs six vertical sub-steps per call. Each one checks for landing near height 0 or height 1,
     * handles falling, then applies gravity.
     */
    private void updateHeight()
    {
        for(int k=0; k < 6; k++)
        {
            if(!mBall.isFalling())
            {
                // Floor band is within 0.17 of height 0. A downward speed of at least 1.25 with
                // centre support or at least 4 floor points counts as a bounce; anything slower
                // with stronger support rests.
                if(mBall.getPosZ() <  0.0 + 0.17 && mBall.getPosZ() >  0.0 - 0.17)
                {
                    if(Math.abs(mBall.getVelZ()) >= 1.25 && mBall.getVelZ() < 0 && (mGameData.myFloor.center || mGameData.myFloor.count >= 4))
                    {
                        mSoundMgr.playSound(LMB_SoundManager.SoundEffects.WALL);
                        mSoundMgr.vibrate(Math.abs((int) mBall.getVelZ()));
                        
                        mGameData.bCanBreak = true;
                        if(mGameData.myFloor.center)
                        {
                            // A full landing reverses vertical velocity at 35%. The ball is lifted
                            // to 0.05 so the next sub-step starts the rebound from above the
                            // floor.
                            mBall.setVelZMultiplier(-0.35);
                            mBall.setPosZ(0.05);
                        }
                        else
                        {
                            LMB_FloorEffect top = checkFloor();
                            // Only partial support: an angled bounce that also pushes the ball
                            // sideways, using factor 4.
                            calculateEdgeBounce(top, 4);
                        }
                    }
                    else if(Math.abs(mBall.getVelZ()) < 1.25 && (mGameData.myFloor.center || mGameData.myFloor.count >= 8))
                    { 
                        // Snaps to rest only with centre support or at least 8 floor points. Fewer
                        // points leave the ball to keep falling past the edge.
                        mBall.setPosZ(0.0);
                        mBall.setVelZ(0.0);
                        mGameData.bCanBreak = true;
                    }
                }
                else if(mBall.getPosZ() <  1.0 + 0.17 && mBall.getPosZ() > 1.0 - 0.17)
                {
                    if(Math.abs(mBall.getVelZ()) >= 1.25 && mBall.getVelZ() < 0 && (mGameData.myBarrier.center || mGameData.myBarrier.count >= 4))
                    {
                        
                        mSoundMgr.playSound(LMB_SoundManager.SoundEffects.WALL);
                        mSoundMgr.vibrate(Math.abs((int) mBall.getVelZ()));
                        mGameData.bCanBreak = true;
                        
                        if(mGameData.myBarrier.center)
                        {
                            mBall.setVelZMultiplier(-0.35);
                            mBall.setPosZ(1.0 + 0.05);
                        }
                        else
                        {
                            LMB_FloorEffect top = checkBarrier();
                            // Wall tops use the barrier summary and a larger lateral factor of 5
                            // than the floor's 4.
                            calculateEdgeBounce(top, 5);
                        }
                    }
                    else if(Math.abs(mBall.getVelZ()) < 1.25 && (mGameData.myBarrier.center || mGameData.myBarrier.count >= 8) && !mBall.isFalling())
                    {
                        mBall.setPosZ(1.0);
                        mBall.setVelZ(0.0);
                        mGameData.bCanBreak = true;
                    }
                }
                // While falling, collisions are checked around pVector with 16 points, and the
                // stored entry velocity is reflected instead of the ball's velocity.
                if(mBall.isFalling())
                {
                    LMB_FloorEffect myFall = checkFalling();
                    if(!myFall.allOff)
                    {
                        double mag = Math.sqrt(square(myFall.xA) + square(myFall.yA));
                        
                        double V = Math.sqrt(square(mGameData.entryXV) + square(mGameData.entryYV));
                        
                        double theta = Math.acos((-mGameData.entryXV*myFall.xA - mGameData.entryYV*myFall.yA)/(V*mag));
                        double theta1 = Math.acos((-mGameData.entryXV*myFall.yA + mGameData.entryYV*myFall.xA)/(V*mag));
                        
                        // acos returns 0 to pi, so this holds when the entry velocity points into
                        // the cell region the summary points away from, i.e. toward the obstacle.
                        if(Math.abs(theta) < 3.14/2.0)
                        {
                            mGameData.entryXV = Math.cos(theta)*V * (myFall.xA/mag)*0.35 - Math.cos(theta1)*V * (myFall.yA/mag);
                            mGameData.entryYV = Math.cos(theta)*V * (myFall.yA/mag)*0.35 + Math.cos(theta1)*V * (myFall.xA/mag);
                            
                            int count = 0;
                            // Nudges pVector 0.25 along the summary each try, at most 30 tries
                            // (7.5 units), until no probe point lies on a cell with a positive
                            // code.
                            while(!myFall.allOff && count < 30)
                            {
                                count++;
                                mag = Math.sqrt(square(myFall.xA) + square(myFall.yA));
                                mBall.incrementPVectorX(0.25*myFall.xA/mag);
                                mBall.incrementPVectorY(0.25*myFall.yA/mag);
                                
                                myFall = checkFalling();
                            }
                        }
                    }
                }
            }
            // Gravity is skipped only when the ball rests still at height 0 with some floor, or
            // rests still at height 1 with barrier centre or at least 2 barrier points.
            if((mBall.getVelZ() != 0 || mBall.getPosZ() != 0 || mGameData.myFloor.allOff) && !((mGameData.myBarrier.center || mGameData.myBarrier.count >= 2) && mBall.getPosZ() == 1.0 && mBall.getVelZ() == 0))
            {
                // Dividing by physReps times 6 spreads one step's gravity over the six sub-steps
                // and over the repeated physics passes.
                double physFactor = mGameData.physReps*6.0;
                
                // Low gravity scales the pull by gravFac times 0.6, only when gravFac is below 1.
                if(mGameData.bLowGravity && mGameData.gravFac < 1.0)
                    mBall.incrementVelZ(-mGameData.getPhysInterval() * (3300.0 / physFactor) * 0.055 * mGameData.gravFac * 0.6);
                else
                    mBall.incrementVelZ(-mGameData.getPhysInterval() * (3300.0 / physFactor) * 0.055);
                
                mBall.incrementPosZ(mBall.getVelZ() * (mGameData.getPhysInterval()/(physFactor)));
            }
        }
    }
    /**
     * Turns part of a landing's vertical speed into a sideways push toward the open side. Fewer
     * supporting points give a flatter bounce: count up to 3 gives 60 degrees from vertical, up to
     * 14 gives 45, more gives 30.
     */
    private void calculateEdgeBounce(LMB_FloorEffect top, double i)
    {
        double zComponent = 0.0;
        double latComponent = 0.0;
        
        if(top.count <= 3)
        {
            zComponent = 0.5;
            latComponent = SQRT_3_OVER_2;
        }
        else if(top.count > 2 && top.count <= 14)
        {
            zComponent = ONE_OVER_SQRT_2;
            latComponent = ONE_OVER_SQRT_2;
        }
        else
        {
            zComponent = SQRT_3_OVER_2;
            latComponent = 0.5;
        }
        
        double mag1 = Math.sqrt(square(top.xA) + square(top.yA));
        // Keeps the division below finite when the summary direction is zero.
        if(mag1 == 0.0)
            mag1 = 0.01;
        
        double V = Math.abs(mBall.getVelZ());
        //Calc lateral component
        double edgefactor = V * i*latComponent/mag1;
        LMB_Vector newVel = new LMB_Vector(top.xA*edgefactor, top.yA*edgefactor);
        mBall.incrementVel(newVel);
        
        //Calc vertical component
        mBall.setVelZ(0.35 * zComponent * V);
    }
    /**
     * Picks friction from the cell code under the ball and then damps lateral velocity. A platform
     * first sets 0.09, but a matching cell code then overrides it; unmatched codes keep the
     * previous friction.
     */
    private void updateFrictionLevel()
    {
        LMB_Vector indexVec = calcLevelData(mBall.getPosition());
        
        int n1 = getLevelData(indexVec);
        
        if(checkPlatforms(mBall.getPosX(), mBall.getPosY()))
            mGameData.setFriction(0.09);
        
        
        if(n1 == 6)
            mGameData.setFriction(0.09);
        
        else if(n1 == 4)
            mGameData.setFriction(0.008);
        
        else if(n1 == 1)
            mGameData.setFriction(0.02);
        
        else if(n1 == 5 || n1 == 2 || n1/10 == 2 || n1/10 == 1)
            mGameData.setFriction(0.04);
        
        else if(n1 == 7)
            mGameData.setFriction(0.15);
        
        
        // Friction acts only when the ball sits exactly on floor height 0 or wall-top height 1.
        if(mBall.getPosZ() != 0 && mBall.getPosZ() != 1.0)
                return;
        
        // With an interval of 1/60, friction 0.04 and physReps 1, fricFactor is 0.042, so each
        // step removes 4.2% of lateral speed.
        double fricFactor = mGameData.getPhysInterval()*60.0*1.05*mGameData.getFriction()/(mGameData.physReps*1);
        
        mBall.incrementVel(new LMB_Vector(-mBall.getVelX()*fricFactor, -mBall.getVelY()*fricFactor));
    }
    /**
     * Rounds both coordinates to the nearest cell. It expects a vector already clamped by
     * calcLevelData so the indices stay inside the grid.
     */
    private int getLevelData(LMB_Vector indexVec)
    {
        return mBLevelArray.get((int) Math.round(indexVec.y))[(int) Math.round(indexVec.x)];
    }

    /**
     * Bounces off barrier cells when the ball is below wall-top height and not falling.
     */
    private void wallCollison()
    {
        if(mBall.getPosZ() < 1.0-0.1 && !mBall.isFalling() && !mGameData.myBarrier.allOff)
        {
            double BARRIER_ELASTICITY = 0.35;
            
            double mag = Math.sqrt(square(mGameData.myBarrier.xA) + square(mGameData.myBarrier.yA));
            
            double V = Math.sqrt(square(mBall.getVelX()) + square(mBall.getVelY()));
            
            double tx = mBall.getDeltaPosX();
            double ty = mBall.getDeltaPosY();
            double tM = Math.sqrt(square(tx) + square(ty));
            // A negligible displacement gives no usable direction, so velocity is left unchanged.
            if(tM < 0.00001 && tM > -0.00001)
                return;

            // theta and theta1 split the displacement direction against the barrier normal and its
            // perpendicular. Speed V is then rebuilt as a normal part at 35% pointing away and a
            // full tangential part. With normal (1, 0), displacement (-3, 4) and V 10, cos theta
            // is 0.6 and cos theta1 is 0.8, giving velocity (2.1, 8).
            double theta = Math.acos((-tx*mGameData.myBarrier.xA - mGameData.myBarrier.yA*ty)/(tM*mag));
            double theta1 = Math.acos((-tx*mGameData.myBarrier.yA + mGameData.myBarrier.xA*ty)/(tM*mag));
            
            if(mSoundMgr.playSound(LMB_SoundManager.SoundEffects.WALL))
            {
                // Volume grows with the square of the normal speed over 500, capped at 1;
                // vibration strength is capped at 100.
                mSoundMgr.setVolume(LMB_SoundManager.SoundEffects.WALL, (float) Math.min(square(Math.cos(theta)*V/500.0), 1));
                mSoundMgr.vibrate((int) Math.min(square(Math.cos(theta)*V/100.0), 100));
            }
            LMB_Vector newVel = new LMB_Vector(Math.cos(theta)*V * (mGameData.myBarrier.xA/mag)*BARRIER_ELASTICITY - Math.cos(theta1)*V * (mGameData.myBarrier.yA/mag),
                                                Math.cos(theta)*V * (mGameData.myBarrier.yA/mag)*BARRIER_ELASTICITY + Math.cos(theta1)*V * (mGameData.myBarrier.xA/mag));
            mBall.setVelocityXY(newVel);
            
            int count = 0;
            // Steps of 0.2, at most 30 (6 units), re-sampling the barrier each time, so myBarrier
            // ends up describing the final position.
            while(!mGameData.myBarrier.allOff && count < 30) //if it's not allOff, we are still in the fence
            {
                count++;
                //push the ball out in small steps
                mag = Math.sqrt(square(mGameData.myBarrier.xA) + square(mGameData.myBarrier.yA));
                mBall.incrementPosX(0.2*(mGameData.myBarrier.xA/mag));
                mBall.incrementPosY(0.2*(mGameData.myBarrier.yA/mag));
                mGameData.myBarrier = checkBarrier();
            }
        }
    }
    
    /**
     * Same reflection and push-out as wallCollison, but against impassable cells at any height. A
     * zero or NaN normal or a zero displacement is replaced by 0.001 instead of returning early.
     */
    private void impassCollison()
    {
        if(mGameData.myImpass.allOff || mBall.isFalling())
            return;
        
        double mag = Math.sqrt(square(mGameData.myImpass.xA) + square(mGameData.myImpass.yA));
        if((mag < 0.00001 && mag > -0.00001) || Double.isNaN(mag))
            mag = 0.001;
        
        double V = Math.sqrt(square(mBall.getVelX()) + square(mBall.getVelY()));
        
        double tx = mBall.getDeltaPosX();
        double ty = mBall.getDeltaPosY();
        double tM = Math.sqrt(square(tx) + square(ty));
        if(tM < 0.0000001 && tM > -0.0000001)
            tM = 0.001;

        double theta = Math.acos((-tx*mGameData.myImpass.xA - mGameData.myImpass.yA*ty)/(tM*mag));
        double theta1 = Math.acos((-tx*mGameData.myImpass.yA + mGameData.myImpass.xA*ty)/(tM*mag));
        
        if(mSoundMgr.playSound(LMB_SoundManager.SoundEffects.WALL))
        {
            mSoundMgr.setVolume(LMB_SoundManager.SoundEffects.WALL, (float) Math.min(square(Math.cos(theta)*V/500.0), 1));
            mSoundMgr.vibrate((int) Math.min(square(Math.cos(theta)*V/100.0), 100));
        }
        
        mBall.setVelX(Math.cos(theta)*V * (mGameData.myImpass.xA/mag)*0.35 - Math.cos(theta1)*V * (mGameData.myImpass.yA/mag));
        mBall.setVelY(Math.cos(theta)*V * (mGameData.myImpass.yA/mag)*0.35 + Math.cos(theta1)*V * (mGameData.myImpass.xA/mag));
        
        int count = 0;
        while(!mGameData.myImpass.allOff && count < 30) //if it's not allOff, we are still in the fence
        {
            count++;
            //push the ball out in small steps
            mag = Math.sqrt(square(mGameData.myImpass.xA) + square(mGameData.myImpass.yA));
            mBall.incrementPosX(0.2*(mGameData.myImpass.xA/mag));
            mBall.incrementPosY(0.2*(mGameData.myImpass.yA/mag));
            mGameData.myImpass = checkImpass();
        }
    }
    
    private void updateVelocity()
    {
        double gXV = 0;
        double gYV = 0;
        double gZV = 0;
        LMB_Vector newVel;

        if(mBall.isFalling())
            return;
            
        // dt is the physics interval times 3300 divided by physReps, the same scale used for edge
        // forces.
        double dt = mGameData.getPhysInterval()*(3300.0/(mGameData.physReps*1));
        
        mBall.calculateVelocity(dt);
        
        for(int i=0; i < mLevelData.magnets.nSprites; i++)
        {
            LMB_GLObject magSprite = mLevelData.magnets.sprites.get(i);
            // Type 0 magnets act only while the magnet group is active; type 1 magnets always act.
            if((magSprite.type == 0 && mLevelData.magnets.active) || magSprite.type == 1)
            {
                double[] f = {0, 0, 0};
                getMagnetForce(magSprite, f);
                // getMagnetForce returns a vector pointing from magnet to ball, so negating it
                // pulls the ball toward the magnet. The vertical part is scaled down by 0.055, the
                // same factor used for gravity.
                gXV = -f[0]*dt;
                gYV = -f[1]*dt;
                gZV = -f[2]*dt;

                newVel = new LMB_Vector(gXV, gYV, gZV*0.055);
                mBall.incrementVel(newVel);
            }
        }
    }
    
    /**
     * Distances are divided by 5 and heights scaled by 25, so one unit of height counts like 25
     * lateral units. With the ball 10 units right of the magnet at equal height and strength 10, r
     * is 2, force is 0.5 and f[0] is 2.5. At r equal to 0, f is left as passed in.
     */
    private void getMagnetForce(LMB_GLObject magnet, double[] f)
    {
        double dFac = 5.0;
        double r = Math.sqrt(square(mBall.getPosX()/dFac - magnet.position.x/dFac) +
                        square(mBall.getPosY()/dFac - magnet.position.y/dFac) +
                        square(mBall.getPosZ()*25.0/dFac - magnet.position.z*25.0/dFac));
        double force = (magnet.strength/Math.pow(dFac, 1))/square(r);
        
        if(r > 0)
        {
            f[0] = (mBall.getPosX() - magnet.position.x)/r*force;
            f[1] = (mBall.getPosY() - magnet.position.y)/r*force;
            f[2] = 25.0*mBall.getPosZ()/r*force;
        }
    }
    
    private void updatePosition()
    {
        // Clears NaN velocities first, so the clamps and position update below never receive them.
        validateVelocity();
        
        // Clamps each axis to 2800 in magnitude while keeping its sign.
        if(mBall.getVelX() != 0)
            mBall.setVelX(mBall.getVelX()/Math.abs(mBall.getVelX())*Math.min(Math.abs(mBall.getVelX()), 2800));
        
        if(mBall.getVelY() != 0)
            mBall.setVelY(mBall.getVelY()/Math.abs(mBall.getVelY())*Math.min(Math.abs(mBall.getVelY()), 2800));
        
        // Fast motion raises physReps to 4 above 1200 and to 8 above 2000. The other steps divide
        // their time scale by it, which keeps fast balls from skipping past cells.
        if(Math.abs(mBall.getVelX()) > 2000 || Math.abs(mBall.getVelY()) > 2000)
            mGameData.physReps = 8;
        else if(Math.abs(mBall.getVelX()) > 1200 || Math.abs(mBall.getVelY()) > 1200)
            mGameData.physReps = 4;
        else
            mGameData.physReps = 1;
        if(!mBall.isFalling())
        {
            double fixedDT = mGameData.getPhysInterval()/(1.0*mGameData.physReps);
            
            // Stores the position before moving it; wallCollison and impassCollison later use the
            // ball's per-step displacement.
            mBall.setLastPosition(new LMB_Vector(mBall.getPosX(), mBall.getPosY(), mBall.getPosZ()));
            
            mBall.incrementPosX(mBall.getVelX() * fixedDT);
            mBall.incrementPosY(mBall.getVelY() * fixedDT);
        }
    }
    
    private LMB_FloorEffect checkBarrier()
    {
        return checkCollision(CheckData.barrier, Precision.e32);
    }
    private LMB_FloorEffect checkImpass()
    {
        return checkCollision(CheckData.impassable, Precision.e32);
    }
    private LMB_FloorEffect checkFalling()
    {
        return checkCollision(CheckData.falling, Precision.e16);
    }
    
    /**
     * Marks the centre cell, then tests 16 or 32 points on a circle of half the ball size. Each
     * matching point adds the offset from that point back to the centre, so the sum points away
     * from the matched cells and along the way out. Sums are divided by nNodes times 13.
     */
    private LMB_FloorEffect checkCollision(CheckData type, Precision precision)
    {
        LMB_FloorEffect floorEff = new LMB_FloorEffect();
        double xA = 0.0;
        double yA = 0.0;
        boolean allOff = true;
        int nNodes;
        
        if(Precision.e16 == precision)
            nNodes = 16;
        else
            nNodes = 32;
        
        int count = 0;
        int levelData;
        double initXVal;
        double initYVal;
        
        // Falling checks sample around pVector, the other checks around the ball position.
        if(type == CheckData.falling)
        {
            LMB_Vector indexVec = calcLevelData(mBall.getpVector());
            levelData = getLevelData(indexVec);
        }
        else
        {
            LMB_Vector indexVec = calcLevelData(mBall.getPosition());
            levelData = getLevelData(indexVec);
        }
        
        floorEff.center = checkLevelData(type, levelData);
        
        double[] cosCache;
        double[] sinCache;
        
        if(Precision.e16 == precision)
        {
            cosCache = mGameData.cosCache16;
            sinCache = mGameData.cosCache16; 
        }
        else
        {
            cosCache = mGameData.cosCache32;
            sinCache = mGameData.sinCache32;
        }
        
        if(type == CheckData.falling)
        {
            initXVal = mBall.getpVector().x;
            initYVal = mBall.getpVector().y;
        }
        else
        {
            initXVal = mBall.getPosX();
            initYVal = mBall.getPosY();
        }
        
        for(int i=0; i < nNodes; i++)
        {
            double x = initXVal + mBall.getInitBallSize()/2.0*cosCache[i];
            double y = initYVal + mBall.getInitBallSize()/2.0*sinCache[i];
            
            LMB_Vector nodeIndexVec = calcLevelData(new LMB_Vector(x, y, 0));
            int n1 = getLevelData(nodeIndexVec);
            
            if(checkLevelData(type, n1))
            {
                xA += initXVal - x;
                yA += initYVal - y;

                count++;
                allOff = false;
            }
        }
        floorEff.allOff = allOff;
        floorEff.xA = xA/(nNodes*13.0);
        floorEff.yA = yA/(nNodes*13.0);
        floorEff.count = count;
        return floorEff;
    }
    
    /**
     * Barrier is code 2 or any code whose tens digit is 2, impassable is exactly 3, and falling
     * matches any positive code.
     */
    private boolean checkLevelData(CheckData type, int levelData)
    {
        if(type == CheckData.barrier)
            return (levelData/10 == 2 || levelData == 2);
        else if(type == CheckData.impassable)
            return (levelData == 3);
        else if(type == CheckData.falling)
            return (levelData > 0);
        else
            return false;
    }
    /**
     * firstCheck tests the centre cell. The other form is used by getFloorForce, which sums the
     * probe points for which it returns false. For floorForce both forms accept ground codes 1, 4,
     * 5, 6, 7, the tens-1 group, or a platform at the point.
     */
    private boolean checkFloorForceLevelData(CheckFloorForce type, int levelData, double x, double y, boolean firstCheck)
    {
        if(type == CheckFloorForce.floorForce)
            return (levelData/10 == 1 || levelData == 1 || levelData == 4 || levelData == 5 || levelData == 6 || levelData == 7 || checkPlatforms(x, y));
        else if(type == CheckFloorForce.wallFloorForce)
        {
            if(firstCheck)
                return (levelData/10 == 2 || levelData == 2);
            else
                return (levelData/10 != 2 && levelData != 2);
        }
        else if(type == CheckFloorForce.wallFloorForceInner)
        {
            if(firstCheck)
                return (levelData/10 == 2 || levelData == 2);
            else
                return (levelData/10 == 2 || levelData != 2);
        }
        else if(type == CheckFloorForce.floorNoPlatform)
        {
            if(firstCheck)
                return (levelData/10 == 1 || levelData/10 == 2 || levelData == 1 || levelData == 2 || levelData == 3 || levelData == 4 || levelData == 5 || levelData == 6 || levelData == 7);
            else
                return (levelData/10 != 1 && levelData != 1 && levelData != 2 && levelData != 3 && levelData != 4 && levelData != 5 && levelData != 6 && levelData != 7);
        }
        else
            return false;
    }
    

    /**
     * One pass over 32 points fills four summaries. Floor and platform sums point toward
     * unsupported points and count down per such point; barrier and impassable sums point away
     * from hits and count up. The same pass drives the respawn counter.
     */
    private void updateAllEdgeEffects()
    {
        LMB_Vector indexVec;
        
        int levelData;
        int nNodes = 32;
        boolean platOn, floorOn, barOn, impassOn;
        
        indexVec = calcLevelData(mBall.getPosition());
        levelData = getLevelData(indexVec);
        
        mGameData.resetFloorEffects(nNodes);
        
        // Platforms are tested at the clamped position, matching the coordinates used for the grid
        // lookup.
        platOn = checkPlatforms(indexVec.x, indexVec.y);
        floorOn = levelData/10 == 1 || levelData == 1 || levelData == 4 || levelData == 5 || levelData == 6 || levelData == 7;
        barOn = levelData/10 == 2 || levelData == 2;
        impassOn = levelData == 3;
        
        mGameData.myFloor.center = floorOn || platOn;
        mGameData.myBarrier.center = barOn;
        mGameData.myImpass.center = impassOn;
        mGameData.platformEffect.center = platOn;
        
        for(int i=0; i < nNodes; i++)
        {
            double x = mBall.getPosX() + mBall.getInitBallSize()/2.0*mGameData.cosCache32[i];
            double y = mBall.getPosY() + mBall.getInitBallSize()/2.0*mGameData.sinCache32[i];
            
            indexVec = calcLevelData(new LMB_Vector(x, y, 0));
            levelData = getLevelData(indexVec);
            
            platOn = checkPlatforms(indexVec.x, indexVec.y);
            floorOn = levelData/10 == 1 || levelData == 1 || levelData == 4 || levelData == 5 || levelData == 6 || levelData == 7;
            barOn = levelData/10 == 2 || levelData == 2;
            impassOn = levelData == 3;
            
            if(!floorOn && !platOn)
            {
                mGameData.myFloor.xA += x - mBall.getPosX();
                mGameData.myFloor.yA += y - mBall.getPosY();
                mGameData.myFloor.count--;
            }
            else
                mGameData.myFloor.allOff = false;
            
            if(barOn)
            {
                mGameData.myBarrier.xA += mBall.getPosX() - x;
                mGameData.myBarrier.yA += mBall.getPosY() - y;
                mGameData.myBarrier.count++;
                mGameData.myBarrier.allOff = false;
            }
            if(impassOn)
            {
                mGameData.myImpass.xA += mBall.getPosX() - x;
                mGameData.myImpass.yA += mBall.getPosY() - y;
                mGameData.myImpass.count++;
                mGameData.myImpass.allOff = false;
            }
            if(!platOn)
            {
                mGameData.platformEffect.xA += x - mBall.getPosX();
                mGameData.platformEffect.yA += y - mBall.getPosY();
                mGameData.platformEffect.count--;
            }
            else
                mGameData.platformEffect.allOff = false;
            
            if(mGameData.applyChanges)
            {
                if(!LMB_Settings.getInstance().isExpertMode())
                {
                    // Outside expert mode, a point on a code-5 floor cell (not platform) while
                    // resting, not falling, and with the floor count still at nNodes lowers the
                    // counter once more. When it drops below 0, the rounded position becomes the
                    // new start and the counter resets to 5000.
                    if(!platOn && levelData == 5 && floorOn && (mBall.getPosZ() == 0 || mBall.getPosZ() == 1.0) && !mBall.isFalling() && mGameData.myFloor.count == nNodes)
                    {
                        mGameData.respawnCounter--;
                        if(mGameData.respawnCounter < 0)
                        {
                            mLevelData.startX = (int) Math.round(mBall.getPosX());
                            mLevelData.startY = (int) Math.round(mBall.getPosY());
                            mLevelData.startZ = mBall.getPosZ();
                            mGameData.respawnCounter = 5000;
                            DebugMsg.print("Respawn");
                        }
                    }
                    // Runs for every probe point, so the counter falls by at least 32 per call;
                    // from 5000 that takes about 157 calls.
                    mGameData.respawnCounter--;
                }
            }
        }
            
        // Divides every sum by 32 times 13, i.e. 416, the same scaling checkCollision uses for 32
        // points.
        mGameData.myFloor.xA /= nNodes*13;
        mGameData.myBarrier.xA /= nNodes*13;
        mGameData.platformEffect.xA /= nNodes*13;
        mGameData.myImpass.xA /= nNodes*13;

        mGameData.myFloor.yA /= nNodes*13;
        mGameData.myBarrier.yA /= nNodes*13;
        mGameData.platformEffect.yA /= nNodes*13;
        mGameData.myImpass.yA /= nNodes*13;
    }
    
    /**
     * blockR divides the ball size to set the probe radius: 2.5 gives 0.4 of the ball size.
     */
    private LMB_FloorEffect checkFloorForce()
    {
        return getFloorForce(2.5, CheckFloorForce.floorForce, 20);
        
    }
    private LMB_FloorEffect checkFloorForceInner()
    {
        // A radius of one third of the ball size, probing closer to the centre than
        // checkFloorForce.
        return getFloorForce(3, CheckFloorForce.floorForce, 20);
    }
    private LMB_FloorEffect checkFloor()
    {
        // Probes at half the ball size, the ball's edge, and is used for edge bounces in
        // updateHeight.
        return getFloorForce(2, CheckFloorForce.floorForce, 20);
    }
    private LMB_FloorEffect checkWallFloorForce()
    {
        // Probes wall-top support at 0.4 of the ball size.
        return getFloorForce(2.5, CheckFloorForce.wallFloorForce, 20);
    }
    private LMB_FloorEffect checkWallFloorForceInner()
    {
        // Probes at one third of the ball size.
        return getFloorForce(3, CheckFloorForce.wallFloorForceInner, 20);
    }
    private LMB_FloorEffect checkFloorNoPlatform()
    {
        // Uses 13 instead of 20, so its sums are scaled less than the other floor probes.
        return getFloorForce(2, CheckFloorForce.floorNoPlatform, 13);
    }
    
/**
 * Clamps the given vector in place to the level bounds.
 * @param in position to clamp
 * @return the same, clamped vector
 */
    private LMB_Vector calcLevelData(LMB_Vector in)
    {
        LMB_Vector out = in;
        int x = (int) Math.round(out.x);
        int y = (int) Math.round(out.y);
            
        if(out.x < 0)
            out.x = 0;
        else if(out.x > mLevelData.levelWidth-1)
            out.x = mLevelData.levelWidth-1;
        
        if(out.y < 0)
            out.y = 0;
        else if(out.y > mLevelData.levelHeight-1)
            out.y = mLevelData.levelHeight-1;
        
        return out;
    }
    /**
     * count starts at 32 and drops for each probe point failing the test, so 8 unsupported points
     * leave 24. The sums point from the centre toward those failing points. allOff stays true only
     * if no point passed.
     */
    private LMB_FloorEffect getFloorForce(double blockR, CheckFloorForce type, double multiplier)
    {
        LMB_FloorEffect floorEff = new LMB_FloorEffect();
        double xA = 0.0;
        double yA = 0.0;
        boolean count0 = true;
        int count = 32;
        int nNodes = 32;
        int levelData;
        
        LMB_Vector indexVec = calcLevelData(mBall.getPosition());
        levelData = getLevelData(indexVec);
        
        floorEff.center = checkFloorForceLevelData(type, levelData, indexVec.x, indexVec.y, true);
        
        for(int i=0; i < nNodes; i++)
        {
            double x = mBall.getPosX() + mBall.getInitBallSize()/blockR*mGameData.cosCache32[i];
            double y = mBall.getPosY() + mBall.getInitBallSize()/blockR*mGameData.sinCache32[i];
            
            // Probe points are rounded before lookup, and the cell test for platforms uses the
            // unrounded point.
            indexVec = calcLevelData(new LMB_Vector((double) Math.round(x), (double) Math.round(y)));
            int bLevelData = getLevelData(indexVec);
            
            if(!checkFloorForceLevelData(type, bLevelData, x, y, false))
            {
                xA += (x - mBall.getPosX());
                yA += (y - mBall.getPosY());
                count--;
            }
            else
                count0 = false;
        }
        floorEff.allOff = count0;
        // Larger multipliers shrink the resulting force; with 32 nodes and multiplier 20 the sum
        // is divided by 640.
        floorEff.xA = xA/(nNodes*multiplier);
        floorEff.yA = yA/(nNodes*multiplier);
        floorEff.count = count;
        return floorEff;
    }

    
    /**
     * Adds the current platform's velocity once when the ball's centre is inside a moving,
     * unpaused platform at height 0. It uses the same platform lookup as the per-step code,
     * including its side effect of starting waiting platforms.
     */
    public void updatePlatformJump()
    {
        if(checkPlatforms(mBall.getPosX(), mBall.getPosY()) && mBall.getPosZ() == 0.0)
        {
            int plat = whichPlatform(mBall.getPosX(), mBall.getPosY());
            LMB_Platform platform = mLevelData.myPlatforms[plat];
            if(platform.isMoving && platform.pauseTimer == 0)
            {
                mBall.incrementVel(new LMB_Vector(platform.object.velocity.x, platform.object.velocity.y));
            }
        }
    }
    
    /**
     * Uses strict inequalities, so a point exactly on a platform's border is outside. Returns true
     * if any platform contains the point.
     */
    private boolean checkPlatforms(double x, double y)
    {
        boolean returnValue = false;
        for(int i=0; i < mLevelData.nPlatforms; i++)
        {
            LMB_GLObject tmpObject = mLevelData.myPlatforms[i].object;
            
            if(x > tmpObject.position.x - tmpObject.width/2.0 && x < tmpObject.position.x + tmpObject.width/2.0 &&
                            y > tmpObject.position.y - tmpObject.height/2.0 && y < tmpObject.position.y + tmpObject.height/2.0)
                returnValue = true;
        }
        return returnValue;
    }
    
    private double square(double n)
    {
        return n*n;
    }
    
    private void validateVelocity()
    {
        // Either axis being NaN resets both, since a single NaN would otherwise spread into
        // position through updatePosition.
        boolean velOnBoth = Double.isNaN(mBall.getVelX()) || Double.isNaN(mBall.getVelY());
        if (velOnBoth)
        	mBall.setVelocity(new LMB_Vector(0,0));
    }
		
	/**
	 * Keeps the ball and grid references found in the level data at construction time.
	 */
	public LMB_PhysicsManager(LMB_GameData gameData, LMB_LevelData levelData, LMB_SoundManager soundMgr) {
		mGameData = gameData;
		mLevelData = levelData;
        mBall = mLevelData.ball;
		mBLevelArray = mLevelData.mBLevelArray;
		mSoundMgr = soundMgr;
	}
   
}
