/*
 * Builds a level's runtime data from packaged resources. The constructor finds resource IDs by
 * naming convention, using reflection over the app's generated R class, and decodes the ball
 * textures. It then calls load, which reads the binary level description and the zipped tile map.
 * The binary parsing is a cursor walk: each read method fills mBuffer with one fixed-size
 * little-endian record and rewinds mBufferOffset, then the converter methods consume fields in
 * order, each moving the shared offset forward by its field width. loadLevelData must run before
 * loadMapData because it replaces mLevelData and supplies the width and height the map needs.
 */
package com.syrorel.android.lmb;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.widget.ImageView;

import com.syrorel.android.lmb.utils.DebugMsg;
import com.syrorel.android.opengl.LMB_GameController;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import structs.LMB_Animation;
import structs.LMB_CheckPoint;
import structs.LMB_GLObject;
import structs.LMB_GameData;
import structs.LMB_LevelData;
import structs.LMB_Platform;
import structs.LMB_Vector;

public class LMB_LevelLoader {
	private LMB_LevelData mLevelData = new LMB_LevelData();
	private LMB_GameData mGameData = new LMB_GameData();
	/**
	 * Indexed by the two digits in a ball texture's resource name, so each digit must be 0 to 3.
	 */
	public Bitmap ballTextures[][] = new Bitmap[4][4];
	Context mOwner;
	/**
	 * Scratch buffer shared by every converter; each read method replaces it with a fresh array
	 * sized for the record it loads.
	 */
	byte mBuffer[];
	/**
	 * mBufferOffset is the read cursor into mBuffer that every converter moves forward by its
	 * field width; mFileOffset is only ever reset.
	 */
	int mBufferOffset, mFileOffset;
	/**
	 * Stream over the raw level-data resource, opened and closed within loadLevelData.
	 */
	InputStream mFInStream;

	/**
	 * Resolves every resource ID for levelName by reflection, then loads and initialises the
	 * level; any failure, including a missing R.drawable or R.raw class, is printed and leaves the
	 * loader partly filled.
	 */
	public LMB_LevelLoader(String levelName, Context inContext) {
		mOwner = inContext;
		try {
			StringBuilder nameString = new StringBuilder(inContext
					.getPackageName())
					.append(".");
			// The generated resource class is looked up as the package name plus ".R"; its nested
			// classes hold the drawable and raw IDs.
			Class<?> RClass = Class
					.forName(new StringBuilder(nameString).append("R")
							.toString());
			Class<?>[] RArray = RClass.getDeclaredClasses();

			// find R.drawable
			Class<?> RDrawable = null;
			Class<?> RRaw = null;
			for (Class<?> theClass : RArray) {
				if (new StringBuilder(nameString).append("R.drawable").toString()
						.equals(theClass.getCanonicalName()))
					RDrawable = theClass;
			}

			// find the fields of R.drawable
			Field[] fields = RDrawable.getFields();

			int levelTextureID = 0, platformTextureID = 0, backgroundImageID = 0, levelDataID = 0, mapDataID = 0;

			// loop through the fields of R.drawable and check if the texture
			// levelName matches the argument
			boolean levFound = false, mapFound = false;
			int bitmapCount = 0;
			int i;
			// The level texture test asks whether the field name occurs inside levelName plus "s",
			// not for equality; the first letter of levelName picks the platform and background
			// images. For levelName "c01", the field "c01s" gives the level texture, "cmover" the
			// platform texture and "cb" the background.
			for (i = 0; i < fields.length; i++) {
				if (new StringBuilder(levelName).append("s").toString().contains(
						fields[i].getName())) {
					levelTextureID = fields[i].getInt(null);
					bitmapCount++;
				} else if (new StringBuilder(levelName.substring(0, 1))
						.append("mover").toString().equals(fields[i].getName())) {
					platformTextureID = fields[i].getInt(null);
					bitmapCount++;
				} else if (new StringBuilder(levelName.substring(0, 1)).append(
						"b").toString().equals(fields[i].getName())) {
					backgroundImageID = fields[i].getInt(null);
					bitmapCount++;
				} else if (fields[i].getName().contains("ball")) {
					if (!fields[i].getName().equals("ballbase")
							&& !fields[i].getName().equals("ball_shadow")){
						// ball textures are named "ball" + two index digits
						int t = Integer.parseInt(fields[i].getName().substring(
								4, 5));
						int c = Integer.parseInt(fields[i].getName().substring(
								5, 6));
						this.ballTextures[t][c] = decodeTexture(fields[i].getInt(null));
						bitmapCount++;
					}
				}
				// 19 is the three level images plus a full 4 by 4 set of ball textures; once that
				// many are counted, the scan stops early.
				if (bitmapCount == 19)
					break;
			}

			// find the R.raw
			for (Class<?> theClass : RArray) {
				if (new StringBuilder(nameString).append("R.raw").toString()
						.equals(theClass.getCanonicalName()))
					RRaw = theClass;
			}

			// loop through the fields of R.raw and look for the level data txt
			// and the level map zip archive that matches the argument
			fields = RRaw.getFields();
			// The level data field only needs to occur within levelName plus "lev", while the map
			// archive must equal levelName plus "mapzip"; the scan stops once both are seen.
			for (i = 0; i < fields.length; i++) {
				if (new StringBuilder(levelName).append("lev").toString()
						.contains(fields[i].getName())) {
					levelDataID = fields[i].getInt(null);
					levFound = true;
				}
				if (new StringBuilder(levelName).append("mapzip").toString()
						.equals(fields[i].getName())) {
					mapDataID = fields[i].getInt(null);
					mapFound = true;
				}		
				if (levFound && mapFound)
					break;
			}
			// The timer is set on mGameData, which load does not replace; load rebuilds
			// mLevelData, so levelName and the spotlight are written only after it returns.
			mGameData.initTimer(inContext, levelName);
			// invoke the normal load method
			load(levelDataID, levelTextureID, platformTextureID,
					backgroundImageID, mapDataID);
			// Must follow load, since it reads the start point and sprite counts that
			// loadLevelData fills in.
			initGameVariables();
			mLevelData.levelName = levelName;
			// Levels c01, c08 and c10 turn on the spotlight at the start point, which by now has
			// any 50, 50 default applied.
			if (getLevelData().levelName.contains("c01")
					|| getLevelData().levelName.contains("c08")
					|| getLevelData().levelName.contains("c10")) {
				getLevelData().bSpotLightOn = true;
				mLevelData.spotLight.position.x = mLevelData.startX;
				mLevelData.spotLight.position.y = mLevelData.startY;
			}
			else {
				getLevelData().bSpotLightOn = false;
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}


	/**
	 * Decodes one raw resource into a Bitmap; a decode exception yields null, while an
	 * OutOfMemoryError is logged with heap and system memory figures and rethrown as a new error.
	 */
	private Bitmap decodeTexture(int levelTextureID) {
		InputStream stream = mOwner.getResources().openRawResource(
				levelTextureID);
		Bitmap bitmap = null;
		try {
			bitmap = BitmapFactory.decodeStream(stream);
		} catch (Exception e) {
			e.printStackTrace();
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
			long maxAllowedMem = Runtime.getRuntime().totalMemory();
			long free = Runtime.getRuntime().freeMemory();
			// Used heap is total minus free, printed in megabytes by dividing by 1048576.
			long appUsedMem = maxAllowedMem - free;
			final ActivityManager activityManager = (ActivityManager) mOwner
					.getSystemService(Activity.ACTIVITY_SERVICE);
			ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
			activityManager.getMemoryInfo(mi);
			
			DebugMsg.print("memory free: " + mi.availMem);
			DebugMsg.print("OutOfMemoryError: Total: " + maxAllowedMem
					+ " , Free: " + free + " , usage: " + appUsedMem / 1048576.0d);

			throw new OutOfMemoryError();
		}
		try {
			stream.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		return bitmap;
	}

	/**
	 * Replaces mLevelData, so anything stored on the old instance is lost, and gives the 80-byte
	 * header read a 512-byte buffer at offset 0.
	 */
	private void resetMembers() {
		mLevelData = new LMB_LevelData();
		mBuffer = new byte[512];
		mBufferOffset = 0;
		mFileOffset = 0;
	}

	private void initGameVariables(){
		mLevelData.ball.setPosition(new LMB_Vector(mLevelData.startX,
				mLevelData.startY, mLevelData.startZ));
		mLevelData.ball.setVelocity(new LMB_Vector(0, 0, 0));
		mLevelData.ball.setVisible(true);
		mLevelData.ball.setTall(0.4);
		mLevelData.ball.setAlpha(1.0f);
		// Both coin kinds count as stars, e.g. 12 coins and 3 super coins give 15.
		mLevelData.numberOfStars = mLevelData.coins.nSprites
				+ mLevelData.superCoins.nSprites;
		// Platform and star-counter setup run only when the level has platforms or is a bonus
		// level.
		if (mLevelData.nPlatforms > 0) {
			mLevelData.initPlatforms();
		}
		if (mLevelData.bonusLevel) {
			mGameData.initStarCounter();
		}

	}

	/**
	 * Order matters: loadLevelData resets mLevelData, so the texture IDs are stored after it, and
	 * loadMapData needs the width and height it reads. An exception reaching this method skips the
	 * remaining steps and is only printed.
	 */
	public void load(int levelDataID, int levelTextureID,
			int platformTextureID, int backgroundImageID, int mapDataID) {
		try {
			loadLevelData(levelDataID);
			mLevelData.levelTextureID = levelTextureID;
			mLevelData.platformTextureID = platformTextureID;
			mLevelData.backgroundImageID = backgroundImageID;
			loadTextures(levelTextureID, platformTextureID, backgroundImageID);
			loadMapData(mapDataID);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void loadTextures(int levelTextureID, int platformTextureID,
			int backgroundImageID) {
		// Array clone is shallow: the ball gets its own outer array but shares the row arrays and
		// Bitmaps with this loader.
		mLevelData.ball.ballTextures = this.ballTextures.clone();
	}

	/**
	 * Fills mBLevelArray with levelHeight rows of levelWidth bytes: the archive is extracted to a
	 * private file, which is then read back one row at a time.
	 */
	private void loadMapData(int mapDataID) {
		int i;
		for (i = 0; i < mLevelData.levelHeight; i++) {
			byte tempArray[] = new byte[mLevelData.levelWidth];
			mLevelData.mBLevelArray.add(tempArray);
		}

		InputStream zipFile = mOwner.getResources().openRawResource(mapDataID);
		ZipInputStream zis = new ZipInputStream(new BufferedInputStream(
				zipFile));

		FileInputStream fistream = null;
		try {
			ZipEntry entry;
			// Each entry is written to the same "unzipMap" file, which openFileOutput in
			// MODE_PRIVATE truncates, so only the last entry's bytes remain.
			while ((entry = zis.getNextEntry()) != null) {

				System.out.println("Extracting: " + entry);
				int count;
				byte data[] = new byte[2048];
				// write
				FileOutputStream fos = mOwner.openFileOutput("unzipMap",
						Activity.MODE_PRIVATE);
				BufferedOutputStream dest = new BufferedOutputStream(fos, 2048);
				while ((count = zis.read(data, 0, 2048)) != -1) {
					dest.write(data, 0, count);
				}
				dest.flush();
				dest.close();
				fos.close();
			}
			zis.close();
			// open
			fistream = mOwner.openFileInput("unzipMap");
			byte buff[];
			// The buffer is exactly one row wide, so the file is taken as rows of levelWidth
			// bytes; e.g. a 40 by 30 map is 1200 bytes, read as 30 reads of 40.
			int buffSize = mLevelData.levelWidth;
			buff = new byte[buffSize];
			mBuffer = buff;
			for (i = 0; i < mLevelData.levelHeight; i++) {
				// The cursor goes back to 0 for each row because charConverter moves it forward by
				// one per byte.
				mBufferOffset = 0;
				fistream.read(mBuffer, mBufferOffset, buffSize);
				for (int j = 0; j < mBuffer.length; j++)
					mLevelData.mBLevelArray.get(i)[j] = charConverter();
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Cleanup, including deleting the extracted file, runs only if the file was opened.
			if (fistream != null) {
				try {
					fistream.close();
					zipFile.close();
					mOwner.deleteFile("unzipMap");
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

		}
		mBuffer = null;
	}

	/**
	 * Parses the level description: an 80-byte header, then fixed-size records in the order
	 * targets, bumpers, magnets, jump pads, platforms, coins, super coins, checkpoints.
	 */
	private void loadLevelData(int levelDataID) {
		resetMembers();
		
		mFInStream = mOwner.getResources().openRawResource(levelDataID);

		try {
			// Header layout: four ints (width, height, start x, start y) in bytes 0 to 15, four
			// doubles (start z, end x, end y, end z) in 16 to 47, then eight ints (seven counts
			// and the checkpoint count) in 48 to 79.
			mFInStream.read(mBuffer, mBufferOffset, 80);
			getLevelData().levelWidth = integerConverter();
			getLevelData().levelHeight = integerConverter();
			getLevelData().startX = integerConverter();
			getLevelData().startY = integerConverter();
			getLevelData().startZ = doubleConverter();
			double endX = doubleConverter();
			double endY = doubleConverter();
			double endZ = doubleConverter();
			int tempNTargets = integerConverter();
			int tempNBumpers = integerConverter();
			int tempNMagnets = integerConverter();
			int tempNJumpPads = integerConverter();
			int tempNPlatforms = integerConverter();
			int tempNCoins = integerConverter();
			int tempNSuperCoins = integerConverter();
			getLevelData().nCheckPoints = integerConverter();
			int i;
			for (i = 0; i < tempNTargets; i++) {
				LMB_GLObject tempObject = readGLObjectFromFile();
				// Targets keep only x and y from the record, with z taken from the shared shareZ
				// value.
				getLevelData().targets.update(new LMB_Vector(
						tempObject.position.x, tempObject.position.y,
						getLevelData().targets.shareZ));
				// Indexing with i assumes the update call above left the i-th target at position
				// i.
				LMB_Animation animation = getLevelData().targets.animations
						.get(i);
				animation.sprite.idNo = tempObject.idNo;
				animation.sprite.type = tempObject.type;
			}
			// Read in bumpers
			for (i = 0; i < tempNBumpers; i++) {
				LMB_GLObject tempObject = readGLObjectFromFile();
				getLevelData().bumpers.update(tempObject.position);
				getLevelData().bumpers.sprites.get(i).strength = tempObject.strength;
			}
			for (i = 0; i < tempNMagnets; i++) {
				LMB_GLObject tempObject = readGLObjectFromFile();
				getLevelData().magnets.update(tempObject.position);
				getLevelData().magnets.sprites.get(i).strength = tempObject.strength;
				getLevelData().magnets.sprites.get(i).type = tempObject.type;
				getLevelData().magnets.sprites.get(i).visible = tempObject.visible;
			}
			for (i = 0; i < tempNJumpPads; i++) {
				LMB_GLObject tempObject = readGLObjectFromFile();
				getLevelData().jumpPads.update(tempObject.position);
			}
			// Platforms fill myPlatforms from index 0, and nPlatforms is counted up alongside.
			for (i = 0; i < tempNPlatforms; i++) {

				LMB_Platform tempPlatform = readPlatformFromFile();
				getLevelData().myPlatforms[i] = tempPlatform;
				getLevelData().nPlatforms++;
			}
			for (i = 0; i < tempNCoins; i++) {
				// Only the sprite position of each 864-byte coin record is kept.
				LMB_Animation tempAnimation = readAnimationFromFile();
				getLevelData().coins.update(tempAnimation.sprite.position);
			}
			for (i = 0; i < tempNSuperCoins; i++) {
				LMB_Animation tempAnimation = readAnimationFromFile();
				getLevelData().superCoins
						.update(tempAnimation.sprite.position);
			}
			for (i = 0; i < getLevelData().nCheckPoints; i++)
				getLevelData().checkPoints[i] = readCheckPointFromFile();

			mFInStream.close();
			mBufferOffset = 0;
			getLevelData().bonusLevel = false;
			
			// a level without an end point is a bonus level
			if (endX == 0 && endY == 0) {
				getLevelData().goal.position = new LMB_Vector(-10, -10, -10);
				// The view changes are posted through the controller's handler; the cast requires
				// mOwner to be an LMB_GameController. The posted task sets the bonus image as the
				// loading background, hides the middle bar and shows the loading text.
				getLevelData().bonusLevel = true;
				((LMB_GameController)mOwner).mHandler.post(new Runnable(){
					@Override
					public void run() {
						ImageView background =(ImageView)((Activity)mOwner).findViewById(
								RDecoder.instance().decode("id", "nowloading"));
						background.setBackgroundResource(
								RDecoder.instance().decode("drawable", "bonwin"));
						ImageView loading = (ImageView)((Activity)mOwner).findViewById(
								RDecoder.instance().decode("id", "loadingtext"));
						ImageView midbar =(ImageView)((Activity)mOwner).findViewById(
								RDecoder.instance().decode("id", "loadingtext_mid"));
						midbar.setVisibility(View.GONE);
						loading.setVisibility(View.VISIBLE);
					}
				});
			} else {
				getLevelData().goal.position = new LMB_Vector(endX, endY, endZ);
			}
			// A zero start coordinate on either axis resets both to 50, e.g. start (0, 12) becomes
			// (50, 50).
			if (getLevelData().startX == 0 || getLevelData().startY == 0) {
				getLevelData().startX = 50;
				getLevelData().startY = 50;
			}
			getLevelData().startPoint.position = new LMB_Vector(getLevelData().startX,
					getLevelData().startY, getLevelData().startZ);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Reads one 336-byte GL object record into a fresh 512-byte buffer and rewinds the cursor
	 * before decoding it.
	 */
	private LMB_GLObject readGLObjectFromFile() throws IOException {
		mBufferOffset = 0;
		mBuffer = new byte[512];
		mFInStream.read(mBuffer, 0, 336);
		LMB_GLObject tempObject = glObjectConverter();
		return tempObject;
	}

	/**
	 * Animation records are 864 bytes: four ints, a 16 by 8 float table of 512 bytes, then a
	 * 336-byte GL object.
	 */
	private LMB_Animation readAnimationFromFile() throws IOException {
		mBufferOffset = 0;
		mBuffer = new byte[1024];
		mFInStream.read(mBuffer, 0, 864);
		LMB_Animation tempAnim = glAnimationConverter();
		return tempAnim;
	}

	/**
	 * Checkpoint records are 20 bytes; the converter consumes the first 18.
	 */
	private LMB_CheckPoint readCheckPointFromFile() throws IOException {
		mBufferOffset = 0;
		mBuffer = new byte[256];
		mFInStream.read(mBuffer, 0, 20);
		return checkPointConverter();
	}

	private LMB_CheckPoint checkPointConverter() {
		LMB_CheckPoint tempCheckPoint = new LMB_CheckPoint();
		tempCheckPoint.x = doubleConverter();
		tempCheckPoint.y = doubleConverter();
		tempCheckPoint.exists = booleanConverter();
		tempCheckPoint.reached = booleanConverter();
		return tempCheckPoint;
	}

	/**
	 * Platform records are 400 bytes: a GL object, three flags, one pad byte, two 2D positions,
	 * two ints, a 2D velocity and four flags.
	 */
	private LMB_Platform readPlatformFromFile() throws IOException {
		mBufferOffset = 0;
		mBuffer = new byte[512];
		mFInStream.read(mBuffer, 0, 400);
		return platformConverter();
	}

	private LMB_Platform platformConverter() {
		LMB_Platform tempPlatform = new LMB_Platform();
		tempPlatform.object = glObjectConverter();
		tempPlatform.p1 = booleanConverter();
		tempPlatform.p2 = booleanConverter();
		tempPlatform.target = booleanConverter();
		// Skips a pad byte so the 2D positions start at byte 340 and the ints that follow them
		// stay on a multiple of 4.
		offsetConverter(1);
		tempPlatform.position1 = vector2DConverter();
		tempPlatform.position2 = vector2DConverter();
		tempPlatform.idNo = integerConverter();
		tempPlatform.pauseTimer = integerConverter();
		tempPlatform.velocity = vector2DConverter();
		tempPlatform.isMoving = booleanConverter();
		tempPlatform.bDest = booleanConverter();
		tempPlatform.waitForBall = booleanConverter();
		tempPlatform.firstApproach = booleanConverter();
		return tempPlatform;
	}

	private LMB_Animation glAnimationConverter() {
		LMB_Animation tempAnim = new LMB_Animation();
		tempAnim.nTextures = integerConverter();
		tempAnim.nFramesPerTexture = integerConverter();
		tempAnim.nFramesLeft = integerConverter();
		tempAnim.currentFrame = integerConverter();
		tempAnim.texCoordArray = float2DArrConverter(16, 8);
		tempAnim.sprite = glObjectConverter();
		return tempAnim;
	}

	/**
	 * Consumes exactly 336 bytes: 160 for the vectors and two vertex doubles, then size, texture,
	 * alpha and 52 floats up to byte 308, rotation, three flags, a pad byte at 319 and four ints
	 * ending at 336.
	 */
	private LMB_GLObject glObjectConverter() {
		LMB_GLObject tempObject = new LMB_GLObject();
		tempObject.position = vectorConverter();
		tempObject.xVertex = doubleConverter();
		tempObject.yVertex = doubleConverter();
		tempObject.pVector = vectorConverter();
		tempObject.sVector = vectorConverter();
		tempObject.velocity = vectorConverter();
		tempObject.acceleration = vectorConverter();
		tempObject.lastPosition = vectorConverter();
		tempObject.width = doubleConverter();
		tempObject.height = doubleConverter();
		tempObject.tall = doubleConverter();
		tempObject.texture = integerConverter();
		tempObject.alpha = doubleConverter();
		tempObject.pixVertices = floatArrConverter(8);
		tempObject.vertices = floatArrConverter(8);
		tempObject.vertices3D = floatArrConverter(12);
		tempObject.rotation = doubleConverter();
		tempObject.visible = booleanConverter();
		tempObject.isFading = booleanConverter();
		tempObject.active = booleanConverter();
		// skip the padding byte after the flags
		mBufferOffset++;
		tempObject.strength = integerConverter();
		tempObject.timer = integerConverter();
		tempObject.idNo = integerConverter();
		tempObject.type = integerConverter();
		return tempObject;
	}

	private LMB_Vector vectorConverter() {
		LMB_Vector tempVector = new LMB_Vector(doubleConverter(),
				doubleConverter(), doubleConverter());
		return tempVector;
	}

	/**
	 * Reads two doubles and fixes z at 0.
	 */
	private LMB_Vector vector2DConverter() {
		LMB_Vector tempVector = new LMB_Vector(doubleConverter(),
				doubleConverter(), 0);
		return tempVector;
	}

	/**
	 * Any nonzero byte counts as true.
	 */
	private boolean booleanConverter() {
		boolean tempBoolean = false;
		if (mBuffer[mBufferOffset] != 0)
			tempBoolean = true;
		offsetConverter(1);
		return tempBoolean;
	}

	private byte charConverter() {
		byte temp = mBuffer[mBufferOffset];
		offsetConverter(1);
		return temp;
	}

	/**
	 * Assembles four little-endian bytes, adding 256 to negative bytes to make them unsigned. The
	 * shift uses the absolute index i, which works only because Java masks an int shift to its low
	 * five bits: at offset 4, byte 5 shifts by 40, taken as 8. So every integer must start at a
	 * multiple of 4, as every record layout here keeps.
	 */
	private int integerConverter() {
		int result = 0;
		int bufValue;
		for (int i = mBufferOffset; i < mBufferOffset + 4; i++) {
			bufValue = mBuffer[i];
			if (bufValue < 0)
				bufValue += 256;
			result += bufValue << (i * 8);
		}
		offsetConverter(4);
		return result;
	}


	/**
	 * Rebuilds the IEEE 754 bit pattern from eight little-endian bytes, e.g. bytes 00 00 00 00 00
	 * 00 F0 3F give 1.0.
	 */
	public double doubleConverter() {
		// use a byte array to store the little-endian bytes of the value
		byte tmp[] = new byte[Long.SIZE / Byte.SIZE];
		int k = 0;
		for (int i = mBufferOffset; i < mBufferOffset + tmp.length; i++)
			tmp[k++] = mBuffer[i];

		// finally we will recreate our double from the bits by using a long
		// number to store our bits and just pass that along:
		long accum = 0;
		int i = 0;
		for (int shiftBy = 0; shiftBy < 64; shiftBy += 8) {
			// we bitwise and the byte to reduce it to 8 bits then bitwise or
			// the long
			accum |= (long) (tmp[i] & 0xff) << shiftBy;
			i++;
		}
		offsetConverter(8);
		return Double.longBitsToDouble(accum);
	}

	/**
	 * Reads outerSize rows of innerSize floats in row order, 4 bytes each; each row first
	 * allocated is replaced by the one floatArrConverter returns.
	 */
	public float[][] float2DArrConverter(int outerSize, int innerSize) {
		float[][] floatArr = new float[outerSize][innerSize];
		for (int i = 0; i < outerSize; i++) {
			floatArr[i] = floatArrConverter(innerSize);
		}
		return floatArr;
	}

	public float[] floatArrConverter(int size) {
		float floatArr[] = new float[size];
		for (int i = 0; i < size; i++) {
			floatArr[i] = floatCoverter();
		}
		return floatArr;
	}

	/**
	 * Works like doubleConverter but with four bytes; the compound assignment narrows the long
	 * shift back to int, so bytes 00 00 80 3F give 1.0f.
	 */
	public float floatCoverter() {
		// use a byte array to store the little-endian bytes of the value
		byte tmp[] = new byte[Integer.SIZE / Byte.SIZE];

		int k = 0;
		for (int i = mBufferOffset; i < mBufferOffset + tmp.length; i++)
			tmp[k++] = mBuffer[i];

		// recreate our float from the bits by using an int
		// to store our bits and just pass that along:
		int accum = 0;
		int i = 0;
		for (int shiftBy = 0; shiftBy < 32; shiftBy += 8) {
			// we bitwise and the byte to reduce it to 8 bits then bitwise or
			// the accumulator
			accum |= (long) (tmp[i] & 0xff) << shiftBy;
			i++;
		}
		offsetConverter(4);
		return Float.intBitsToFloat(accum);
	}

	/**
	 * Each converter calls this with its field width after reading.
	 */
	private void offsetConverter(int inOffsetIncrement) {
		mBufferOffset += inOffsetIncrement;
	}

	public LMB_GameData getGameData() {
		return mGameData;
	}

	public LMB_LevelData getLevelData() {
		return mLevelData;
	}

	/**
	 * Cuts a skin image into square tiles of the game's tile size, added row by row to mapTiles,
	 * and keeps the whole image as stageTexture.
	 */
	private void loadSkin(int levelTextureID) {
		Bitmap skin = BitmapFactory.decodeResource(
				mOwner.getResources(), levelTextureID);

		int skinWidth = skin.getWidth();
		int skinHeight = skin.getHeight();
		int tileSize = getGameData().getTileSize();
		// Each count is the number of whole tiles plus one, e.g. a 100-pixel-high skin with
		// 32-pixel tiles gives 4 rows.
		getGameData().nRow = skinHeight / tileSize + 1;
		getGameData().nCol = skinWidth / tileSize + 1;
		ArrayList<Bitmap> bitmapArray = new ArrayList<Bitmap>();
		for (int rowCount = 0; rowCount < getGameData().nRow; rowCount++) {
			for (int colCount = 0; colCount < getGameData().nCol; colCount++) {
				// rowBound is the x offset taken from the column index, and colBound the y offset
				// taken from the row index.
				int rowBound = colCount * tileSize;
				int colBound = rowCount * tileSize;
				Bitmap tile;
				// A skin smaller than one tile in either dimension is copied whole for each tile.
				if (skinWidth >= tileSize && skinHeight >= tileSize)
					tile = Bitmap.createBitmap(skin, 
							rowBound, colBound, tileSize, tileSize);
				else
					tile = Bitmap.createBitmap(skin, rowBound, colBound,
							skinWidth, skinHeight);
				
				bitmapArray.add(tile);
			}
			getGameData().mapTiles.add(bitmapArray);
		}
		getGameData().stageTexture = skin;
	}

		
}
