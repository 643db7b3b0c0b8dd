/*
 * Holds a fixed set of particles for one sprite animation, each stored as a five-int row: x, y,
 * alive flag, frame, remaining life. configure must run first; it creates the sprite and stores
 * the frame count in a static field shared by all emitters. spawnInRing or spawnInRect then
 * allocate the rows, pick points through Engine and keep the shape, so that draw can pick a new
 * point each time a particle's animation passes its last frame. update ages looping particles and
 * clears active once none are left.
 */
import java.lang.reflect.Array;

import javax.microedition.lcdui.Graphics;

public final class SpriteEmitter 
{
	private SpriteLayer sprite;
	/**
	 * One row per particle: [0] x, [1] y, [2] non-zero while alive, [3] current frame, [4]
	 * remaining life.
	 */
	private int[][] particles;
	private boolean looping;
	int width;
	
	private int sheetX;
	private int sheetY;
	private int animSequence; 
	
	private int originX;
	private int originY;
	private int minRadius;
	private int maxRadius;
	private int minAngle;
	private int maxAngle;
	private int height;
	
	boolean active;
	public int layer;
	private int spawnMode;
	/**
	 * Static, so a configure call on any emitter changes the frame count for all of them.
	 */
	private static int sharedCount;
	
	public final void clear() 
	{
		int i;
		if(particles != null)
		{
			for(i = 0; i < particles.length; i++)
			{
				if(particles[i] != null)
				{
					particles[i] = null;
				}
			}
		}
	}
	
	/**
	 * Only looping emitters age. Example: a life of 2 becomes 1, then 0, then −1, which kills the
	 * particle on the third call; the fourth call finds none alive and clears active.
	 */
	public final void update(int deltaTime)
	{
		int activeParticles = 0;
		
		for (int i = 0; i < particles.length; i++)
		{
			if (particles[i][2] != 0)
			{
				activeParticles++;
				if (looping)
				{
					particles[i][4]--;
					if (particles[i][4] < 0)
						particles[i][2] = 0;
				}
			}
		}
		if ((activeParticles == 0) && (looping))
			active = false;
	}
	
	public final void setOrigin(int originX, int originY) 
	{
		this.originX = originX;
		this.originY = originY;
	}
	
	/**
	 * Must run before spawning or drawing, because the spawn methods read sharedCount and draw
	 * uses the sprite.
	 */
	public final void configure(int sheetX, int sheetY, int animId, int frameRate, int layer)
	{
		this.layer = layer;
		sharedCount = frameRate;
		this.sheetX = sheetX;
		this.sheetY = sheetY;
		this.animSequence = animId;
		
		sprite = new SpriteLayer( );
		sprite.setPlane(this.sheetX,this.sheetY);
	}

	/**
	 * Spawns particles at points picked by Engine.randomInRing.
	 * 
	 * @param particlesNum number of particles to spawn
	 * @param minLifeTime minimum life time of a particle
	 * @param maxLifeTime maximum life time of a particle
	 * @param looping whether particles age and expire
	 */
	public final void spawnInRing(int originX, int originY, int particlesNum, int minRadius, int maxRadius, int minAngle, int maxAngle, int minLifeTime, int maxLifeTime, boolean looping) 
	{
		if (particles != null)
			particles = null;
		
		// Array.newInstance with the dimensions {particlesNum, 5} builds a particlesNum×5 int
		// matrix.
		int[] intArray1 = new int[]{particlesNum, 5};
		particles = (int[][])Array.newInstance(int.class, intArray1);
		
		int[] spawnPoints = new int[] { 0, 0 };
		this.originX = originX;
		this.originY = originY;
		this.looping = looping;
		this.minRadius = minRadius;
		this.maxRadius = maxRadius;
		this.minAngle = minAngle;
		this.maxAngle = maxAngle;
		this.spawnMode = 0;

		for (int i = 0; i < particles.length; i++)
		{
			// Engine.randomInRing fills spawnPoints with the chosen point; the ring parameters are
			// kept so draw can re-pick with the same shape.
			Engine.randomInRing(originX, originY, minRadius, maxRadius, minAngle, maxAngle, spawnPoints);

			particles[i][2] = 1;
			particles[i][0] = spawnPoints[0];
			particles[i][1] = spawnPoints[1];
			particles[i][4] = Engine.randomRange(minLifeTime, maxLifeTime);
			// A random start frame keeps the particles from animating in step.
			particles[i][3] = Engine.randomRange(0, sharedCount);
			
			particlesNum--;
			if (particlesNum <= 0)
				break;
		}
	}

	public final void spawnInRect(int originX, int originY, int width, int height, int particlesNum, int minLifeTime, int maxLifeTime, boolean looping) 
	{
		int[] intArray1 = new int[]{particlesNum, 5};
		particles = (int[][])Array.newInstance(int.class, intArray1);
		
		// Mode 1 makes draw re-pick points inside the rectangle rather than the ring.
		this.spawnMode = 1;
		this.originX = originX;
		this.originY = originY;
		this.width = width;
		this.height = height;
		
		int[] spawnPoints = new int[] { 0, 0 };
		this.looping = looping;

		for (int i = 0; i < particles.length; i++)
		{
			Engine.randomInRect(originX, originY, width, height, spawnPoints);

			particles[i][2] = 1;
			particles[i][0] = spawnPoints[0];
			particles[i][1] = spawnPoints[1];
			particles[i][4] = Engine.randomRange(minLifeTime, maxLifeTime);
			particles[i][3] = Engine.randomRange(0, sharedCount);

			particlesNum--;
			if (particlesNum <= 0)
				break;
		}
	}

	/**
	 * Paints each live particle at its stored point offset by the current origin, then advances
	 * its frame.
	 */
	public final void draw(Graphics g) 
	{
		sprite.setAnimation(animSequence,0, false);

		for (int index = 0; index < particles.length; index++)
		{
			if (particles[index][2] != 0)
			{
				sprite.setFrame(particles[index][3]);				
				sprite.setOffset(particles[index][0] + originX, particles[index][1] + originY);
				sprite.paint(g);
				
				particles[index][3]++;
				// Frames run from 0 to sharedCount inclusive; with sharedCount 7 a particle shows
				// 8 frames before it moves to a new point.
				if (particles[index][3] > sharedCount)
				{
					// respawn the particle once its animation has run through
					int[] spawnPoints = new int[] { 0, 0 };
					switch (spawnMode)
					{
					case 0:
						Engine.randomInRing(originX, originY, minRadius, maxRadius, minAngle, maxAngle, spawnPoints);
						break;

					case 1:
						Engine.randomInRect(originX, originY, width, height, spawnPoints);
						break;

					default:
						break;
					}

					particles[index][0] = spawnPoints[0];
					particles[index][1] = spawnPoints[1];

					particles[index][3] = 0;
				}
			}
		}
	}
}
