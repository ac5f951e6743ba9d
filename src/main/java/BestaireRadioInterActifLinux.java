import hypermedia.video.Blob;
import hypermedia.video.OpenCV;

import java.util.ArrayList;

import org.openkinect.processing.Kinect;

import processing.core.PApplet;
import processing.core.PImage;
import processing.core.PVector;
import processing.serial.Serial;

public class BestaireRadioInterActifLinux extends PApplet {

	/** Code pour déterminer la proximité des MONSTRES au visiteur **/

	OpenCV opencv;       // OpenCV object
	
	Kinect kinect;

	Flock flock;
	
	Serial portSerie;

	boolean showvalues = false;
	boolean scrollbar = false;
	
	boolean radio;

	int largeurKinect = 640;
	int hauteurKinect = 480;

	int seuil = 690;  // Seuil de detection.
	
	int Yvect = 100;
	
	PImage calcul;

	float deg = 15;

	int tailleMaxRecherche;    
	int nombreMaxBlobs;   

	int tampon;
	int [][] moyenne;	
	int temoin;
	
	// === variables Kinect :
	
	Blob[] blobs;
	PVector correctionKinect;


	public void setup() {

		size(1024, 768, OPENGL);

		frameRate(60);
		smooth(4);

		// Create the Kinect Object
		kinect = new Kinect(this);
		kinect.start();
		kinect.enableDepth(true);
		
		calcul = createImage(largeurKinect, hauteurKinect, RGB);
		
		calcul.loadPixels();

		correctionKinect = new PVector(0, Yvect);
		
		// OpenCV Setup :
		opencv = new OpenCV( this ); // Initialize Object
		opencv.allocate (largeurKinect, hauteurKinect); // grabWidth, grabHeight

		tailleMaxRecherche = (largeurKinect * hauteurKinect)/3;    
		nombreMaxBlobs = 10;   

		tampon = 10; // Tampon pour le calcul de moyenne du centre des blobs.
		
		moyenne = new int [nombreMaxBlobs][tampon];	

		// SCROLLEUR :

		// setup the scrollbars
		setupScrollbars();

		// Alpha values in later fill() and stroke() calls range from 0 to 100.
		colorMode(RGB, 255f,255f,255f, 100f);


		flock = new Flock();
		// Add an initial set of Boids into the system
		for (int i = 0; i < 20; i++) {
			flock.addBoid(new Boid(width/2,height/2,"Lombric"));
		}
		
		for (int i = 0; i < 20; i++) {
			flock.addBoid(new Boid(width/2,height/2,"Mouche"));
		}
		
		// Affiche la liste des ports serie disponibles
			for (int i = 0; i < Serial.list().length; i++) {
				println(Serial.list()[i]);
			}
	
			// Choix du port serie /!\ Etre certain de choisir le bon port.
			String portName = Serial.list()[0];
	       
			portSerie = new Serial(this, portName, 115200);
	
			radio = false;

	}                

	public int sketchWidth() { return 1024; }
	public int sketchHeight() { return 768; }
	public String sketchRenderer() { return OPENGL; }

	public void draw() {

		// First capté 1 mesure du monstre :
		if (portSerie.available() > 0) {
			
			portSerie.read();
			radio = true;
			temoin = frameCount;
		}
		
		// Only the arrival of a serial byte matters, and its value is discarded. A byte keeps
		// radio on for 5 frames, about 1/12 s at 60 fps. Because one byte is read per frame and
		// each read resets temoin, a queued backlog keeps radio on until it drains.
		if(radio && frameCount - temoin < 5){
			
			background(0);
		}
		
		else{
			
			background(255,255,255);
			radio = false;
		}
		
		// OpenCV Blob tracking :
		
		int[] rawDepth = kinect.getRawDepth();
		  
		for (int i=0; i < rawDepth.length; i++) {
		    
			// Pixels nearer than seuil in raw depth units become white and the rest black, so
			// OpenCV sees only what is close to the sensor. The loop assumes getRawDepth() returns
			// no more values than the 640x480 image holds.
			calcul.pixels[i] = rawDepth[i] < seuil ? 0xFFFFFF : 0x000000; // si (rawDepth[i] < seuil) alors image.pixel = 0xFFFFFF sinon 0x000000
		}
		
		calcul.updatePixels();
		image(calcul, 0,0,width,height);
		opencv.copy(calcul);
		// The area bounds are 640*480/3 = 102400 pixels at most and 102400/200 = 512 pixels at
		// least, with at most 10 blobs.
		blobs = opencv.blobs( tailleMaxRecherche/200, tailleMaxRecherche, nombreMaxBlobs, false );
		
		for(int i = 0; i < blobs.length; i++){
			
			float facteurH = blobs[i].length;
			
			// This rescales the centroid in place from Kinect to screen space and adds the Y
			// offset. For example, (320, 240) becomes (512, 384 + 100 = 484). Later code,
			// including fuite(), reads these screen coordinates, so the centroids must be rescaled
			// before flock.run().
			blobs[i].centroid.x = ((blobs[i].centroid.x)*width/largeurKinect) + (int)correctionKinect.x;
			blobs[i].centroid.y = ((blobs[i].centroid.y)*height/hauteurKinect) + (int)correctionKinect.y;
			
			if (showvalues){
				
				noFill();
				strokeWeight(3);
				stroke(255, 0, 0); // Red
				
				ellipse(blobs[i].centroid.x,blobs[i].centroid.y,facteurH/3,facteurH/3);
			}
			
		}
		
		if(blobs != null) flock.run(blobs);

		// Draw the scrollbars on top of everything      
		drawScrollbars();

		if (mousePressed  && !scrollbar) {

			// random(0,2) rounds to 0 a quarter of the time, 1 half the time, and 2 a quarter of
			// the time. A result of 2 adds nothing. This runs on every frame while the mouse is
			// held.
			switch(round(random(0,2))){

				case 0:
					flock.addBoid(new Boid(mouseX,mouseY,"Lombric"));
					break;
			
				case 1:
					flock.addBoid(new Boid(mouseX,mouseY,"Mouche"));
					break;
			}
		}

		if(showvalues){
			// Affiche le nombre de boid present a l'ecran
			fill(255,0,0);
			textAlign(LEFT);
			text("Total boids: "+flock.boids.size()+"\nFramerate: "+	round(frameRate)+
					"\nPress any key to show/hide sliders and text\nClick mouse to add more boids"+
					"\nSeuil: "+seuil+"\nVecteur-Y: "+Yvect, 5, 100);
		}
	}
	
	public void keyPressed() {
		
		if(key == 'x') {
			
			showvalues = !showvalues;
		}
		
		else if (key == 'a') seuil += 1;
		
		else if(key == 'q') seuil -=1;
		
		else if(key == 'p') Yvect -=1;
			
		else if(key == 'm') Yvect +=1;
		
		// The offset vector is rebuilt after any key so that a new Yvect applies from the next
		// frame.
		correctionKinect = new PVector(0, Yvect);
	}

	public void mousePressed(){
		
	}
	
	@Override
	public void dispose() {
		
	    // Properly close down everything.
	    kinect.quit();
	    opencv.stop();
	    super.dispose();
	}

	//******************************
	/* Classe Bestiaire ALL IN ONE */

	// Flocking

	float swt = 25;
	float awt = 4;
	float cwt = 5;
	float maxspeed = 1;
	float maxforce = .025f;

	//	Coefficient de comportement de groupe

	class Boid {

		PVector loc;//RAPPEL : PVector -> Class pour manipuler les données vectorielles 2D / 3D
		PVector vel;
		PVector acc;
		PVector[] segment;

		float tailleSegment;
		int nombreSegment;

		float r;
		int typeMonstre;

		// Constructor, initialize at a position x,y
		Boid(float startX, float startY, String type) {

			tailleSegment = 20;

			acc = new PVector(0,0);
			vel = new PVector(random(-1,1),random(-1,1));
			loc = new PVector(startX,startY);

			if(type.equals("Lombric")){

				typeMonstre = 0;
				nombreSegment = 5;
			}

			if(type.equals("Mouche")){

				typeMonstre= 1;
				nombreSegment = 2;
			}

			r = 10;
			segment = new PVector[nombreSegment];

			for(int i = 0; i < segment.length; i++){

				segment[i] = new PVector(0,0);
			}

		}

		public void run(ArrayList<Boid> boids, Blob[] blobs) {

			flock(boids,blobs);
			update();
			render();
		}

		// We accumulate a new acceleration each time based on three rules
		public void applyForce(PVector force) {

			// We could add mass here if we want A = F / M
			acc.add(force);
		}

		// Three rules which are applied as an acceleration
		// We accumulate a new acceleration each time based on three rules
		public void flock(ArrayList<Boid> boids, Blob[] blobs) {

			// Appel des vecteurs de déplacement par calcul :
			PVector separation = separate(boids);   // Separation
			PVector alignment = align(boids);     // Alignment
			PVector cohesion  = cohesion(boids);  // Cohesion

			PVector border = bordure();

			PVector flee = fuite(blobs);

			// Arbitrarily weight these forces
			separation.mult(swt);
			alignment.mult(awt);
			cohesion.mult(cwt);
			// fuite() steers toward the nearby blobs, so the negative weight turns that into
			// flight. When no blob is close, fuite() returns a zero vector.
			flee.mult(-20);

			// Add the force vectors to acceleration
			applyForce(separation);
			applyForce(flee);

			applyForce(border);

			// Mouche -> exclu les attraction potentielles :
			if(typeMonstre == 0){

				applyForce(alignment);
				applyForce(cohesion);
			}

		}

		// Method to update location
		public void update() {
			// Update velocity
			vel.add(acc);
			// Limit speed
			vel.limit(maxspeed);
			loc.add(vel);
			// Reset accelertion to 0 each cycle
			acc.mult(0);
		}

		// A method that tells the Boid to seek a target -> Attraction des Boids :
		public PVector seek(PVector target) {
			PVector desired = PVector.sub(target,loc);  // A vector pointing from the location to the target
			// Normalize desired and scale to maximum speed
			desired.normalize();
			desired.mult(maxspeed);
			// Steering = Desired minus Velocity
			PVector steer = PVector.sub(desired,vel);
			steer.limit(maxforce);  // Limit to maximum steering force
			return steer;
		}


		/* Une fois le calcul de mouvement des Boid automatisé, on s'occupe maintenant
		 * de l'aspect LBX et de manière global, l'aspect 2D / 3D.
		 */

		public void render() {

			noStroke();

			fill(0);

			/* Drag segment 0 */

			dragSegment(0, loc);

			for(int i = 0; i < segment.length - 1; i++) {

				dragSegment(i+1, segment[i]);
			}  
		}

		// Moves segment i to follow the point xin, then draws it
		public void dragSegment(int i, PVector xin) {

			PVector dir = PVector.sub(xin, segment[i]);
			float angle = atan2(dir.y, dir.x);

			// Each segment is placed tailleSegment behind the point it follows, along the line to
			// that point. Segment 0 follows loc and each later segment follows the one before it,
			// so the body trails like a chain.
			segment[i].x = xin.x - cos(angle) * tailleSegment;
			segment[i].y = xin.y - sin(angle) * tailleSegment;

			switch (typeMonstre){

				case 0:
					segmentLombric(segment[i],angle,i);
					break;

				case 1:
					segmentMouche(segment[i],angle,i);
					break;
			}
		}

		/*********************************** Les Monstres 2D : ***********************************/

		public void segmentLombric(PVector loc, float theta, int i) {

			pushMatrix();
			
				translate(loc.x, loc.y);
				rotate(theta);   
				if(radio){
					
					noFill();
					stroke(100,255,0);
				}
				else{
					
					fill(0);
					noStroke();
				}
				// The height tailleSegment/(i+1) shrinks toward the tail: 20, 10, 6.7 and so on.
				// Only the head (i == 0) gets eyes.
				ellipse(tailleSegment/2, 0, tailleSegment, tailleSegment/(i+1));
	      
				if(i == 0){
	      
					if(radio) noFill();
					
					else fill(255);
	      
					ellipse((3*tailleSegment/5), 0, (tailleSegment/2),(tailleSegment/2));
	      
					if(radio) noFill();
					
					else fill(0);
	      
					ellipse((3*tailleSegment/4), 0, (tailleSegment/5),(tailleSegment/5));
	      
				}
			popMatrix(); 
		}

		public void segmentMouche(PVector loc, float theta, int i) {

			pushMatrix();
			
				translate(loc.x, loc.y);
				rotate(theta);
				switch(i){

					case 0: 

						if(radio){
							
							noFill();
							stroke(100,255,0);
						}
						else{

							fill(0);
							noStroke();
						}
						ellipse(tailleSegment/3, 0, (tailleSegment*2/3) + 1, tailleSegment/1.2f);
						ellipse((tailleSegment/3),-tailleSegment/2.9f,(tailleSegment/2),(tailleSegment/2));
						ellipse((tailleSegment/3),tailleSegment/2.9f,(tailleSegment/2),(tailleSegment/2));
						
						if(radio){
							
							noFill();
							stroke(100,255,0);
							strokeWeight(1);
						}
						else{
							stroke(0);
							strokeWeight(tailleSegment/10);
						}
						line(tailleSegment,0,tailleSegment/2,0);

						if(radio){

							noFill();
							stroke(100,255,0);
						}
						else{

							noStroke();
							fill(255);
						}
						ellipse((tailleSegment/3),-tailleSegment/2.9f,(tailleSegment/3),(tailleSegment/3));
						ellipse((tailleSegment/3),tailleSegment/2.9f,(tailleSegment/3),(tailleSegment/3));
						if(radio){
							
							noFill();
							stroke(100,255,0);
						}
						else{
							
							fill(0);
							noStroke();
						}
						ellipse((tailleSegment/3),-tailleSegment/2.9f,(tailleSegment/6),(tailleSegment/3));
						ellipse((tailleSegment/3),tailleSegment/2.9f,(tailleSegment/6),(tailleSegment/3));

						break;

					case 1 : 

						if(radio){
							
							noFill();
							stroke(100,255,0);
							strokeWeight(tailleSegment/20);

						}
						else{

							fill(255);
							stroke(0);
							strokeWeight(tailleSegment/20);
						}
						bezier(0,0,tailleSegment/8,1.2f*tailleSegment,2*tailleSegment,tailleSegment,tailleSegment/2,0);
						bezier(0,0,tailleSegment/8,-1.2f*tailleSegment,2*tailleSegment, -tailleSegment,tailleSegment/2,0);

						if(radio){
							
							noFill();
							stroke(100,255,0);
						}
						else{
							
							fill(0);
							noStroke();
						}
						ellipse(tailleSegment/2,0,1.2f*tailleSegment,tailleSegment/1.8f);

						break;
				}
			popMatrix();
		}

		/*************************************** BORDURES : ****************************************/

		// Force de repoussement qui croît exponentiellement à l'approche des bords

		public PVector bordure() {

			float base = 1.15f;
			PVector force = new PVector(0, 0, 0);

			if (loc.x < 80) {
				// The push is 1.15^(10 - distance), so it is 1 at 10 px from the edge, about 4.05
				// at the edge, and almost nothing near the threshold. The left margin is 80 px and
				// the others are 40 px. This force is added without a limit, so a boid past an
				// edge is pushed back harder the further out it is.
				force.add(new PVector(pow(base, (10-loc.x )), 0));
			}

			if (loc.x > width - 40) {
				force.add(new PVector(-pow(base, (10-(width - loc.x))), 0));
			}
			if (loc.y < 40) {
				force.add(new PVector(0, pow(base, (10-loc.y ))));
			}

			if (loc.y > height - 40) {
				force.add(new PVector(0, -pow(base, (10-(height - loc.y)))));
			}
			return force;
		}

		// Failsaife : Si le boid dépasse les frontieres par erreur :
		// Rappel : Symetrie / miroir par chaque PVector.

		public void borders() {

			if (loc.x < 0) vel.x = -vel.x;
			if (loc.y < 0) vel.y = -vel.y;
			if (loc.x > width) vel.x = -vel.x;
			if (loc.y > height) vel.y = -vel.y;
		}

		/******************************* Les 3 règles pour les comportements de groupe : *******************************/

		// Separation
		// Method checks for nearby boids and steers away -> Pour eviter le "clump" autour des Boids.
		public PVector separate (ArrayList<Boid> boids) {

			float desiredseparation = 25.0f;
			PVector steer = new PVector(0,0);
			int count = 0;

			// For every boid in the system, check if it's too close
			for (Boid other : boids) {
				float d = PVector.dist(loc,other.loc);
				// If the distance is greater than 0 and less than an arbitrary amount (0 when you are yourself)
				if ((d > 0) && (d < desiredseparation)) {
					// Calculate vector pointing away from neighbor
					PVector diff = PVector.sub(loc,other.loc);
					// Dividing the unit vector by the distance makes closer neighbours push
					// harder. The check d > 0 skips the boid itself and any boid at exactly the
					// same spot.
					diff.normalize();
					diff.div(d);        // Weight by distance

					steer.add(diff);
					count++;            // Keep track of how many
				}
			}
			// Average -- divide by how many
			if (count > 0) {
				steer.div(count);
				// Implement Reynolds: Steering = Desired - Velocity
				steer.normalize();
				steer.mult(maxspeed);
				steer.sub(vel);
				steer.limit(maxforce);
			}
			return steer;
		}

		// Alignment
		// For every nearby boid in the system, calculate the average velocity
		public PVector align (ArrayList<Boid> boids) {

			float neighbordist = 50;
			PVector steer = new PVector();
			int count = 0;

			for (Boid other : boids) {
				float d = PVector.dist(loc,other.loc);

				if ((d > 0) && (d < neighbordist)) {
					steer.add(other.vel);
					count++;

				}

			}
			if (count > 0) {

				steer.div(count);
				// Implement Reynolds: Steering = Desired - Velocity
				steer.normalize();
				steer.mult(maxspeed);
				steer.sub(vel);
				steer.limit(maxforce);
			}
			return steer;
		}

		// Cohesion
		// For the average location (i.e. center) of all nearby boids, calculate steering vector towards that location
		public PVector cohesion (ArrayList<Boid> boids) {

			float neighbordist = 50;
			PVector sum = new PVector(0,0);   // Start with empty vector to accumulate all locations
			int count = 0;

			for (Boid other : boids) {
				float d = PVector.dist(loc,other.loc);
				if ((d > 0) && (d < neighbordist)) {
					sum.add(other.loc); // Add location
					count++;
				}
			}

			if (count > 0) {
				sum.div(count);
				return seek(sum);  // Steer towards the location
			}
			// With no neighbour in range, this returns a zero vector, so cohesion adds no force.
			return sum;
		}
		
		public PVector fuite(Blob[] blobs) {

			PVector force = new PVector(0,0,0);
			float facteurSurface;
			PVector positionH;
			int count = 0;
			
			// For every blob, check if it's too close
			for (int j = 0; j < blobs.length; j++) {
				
				facteurSurface = blobs[j].length;
				
				positionH = new PVector(blobs[j].centroid.x,blobs[j].centroid.y);
				
				float d = PVector.dist(loc,positionH);
				// If the distance is greater than 0 and less than an arbitrary amount
				if ((d > 0) && (d < facteurSurface/3)) {
					
					force.add(positionH);
					count++;
				}
			}
			if (count > 0) {
				
				force.div(count);
				return seek(force);  // Steer towards the blob
			}
			return force;
		}
	}

	// The Flock (a list of Boid objects)
	class Flock {
		ArrayList<Boid> boids; // An ArrayList for all the boids

		Flock() {
			boids = new ArrayList<Boid>(); // Initialize the ArrayList
		}

		public void run(    Blob[] blobs) {
			
			// Boids update one after another, so later boids in the list read the positions and
			// velocities that earlier boids already changed this frame.
			for (Boid b : boids) {
				
				
				b.run(boids,blobs);  // Passing the entire list of boids to each boid individually
			}
		}

		public void addBoid(Boid b) {
			boids.add(b);
		}

	}

	//****************************
	// Code pour le curseur
	
	// SCROLLBARS :
	HScrollbar[] hs = new HScrollbar[5];
	String[] labels = new String[] {"separation", "alignment", "cohesion", "maxspeed", "maxforce"};
	int x = 5;
	int y = 20;
	int w = 50;
	int h = 8;
	int l = 2;
	int spacing = 4;

	public void setupScrollbars() {

		for (int i = 0; i < hs.length; i++) {

			hs[i] = new HScrollbar(x, y+i*(h+spacing), w, h, l);
		}

		hs[0].setPos(0.5f);
		hs[1].setPos(0.5f);
		hs[2].setPos(1);
		hs[3].setPos(0.9f);
		hs[4].setPos(0.05f);
	}

	public void drawScrollbars() {

		// These slider values overwrite the field initializers on every frame, even while the
		// sliders are hidden. With the default slider positions, swt = 5, awt = 1, cwt = 2,
		// maxspeed = 9 and maxforce = 0.025.
		swt = hs[0].getPos()*10;
		awt = hs[1].getPos()*2;
		cwt = hs[2].getPos()*2;
		maxspeed = hs[3].getPos()*10;
		maxforce = hs[4].getPos()*.5f;

		if (!showvalues) return;
		for (int i = 0; i < hs.length; i++) {
			hs[i].update();
			hs[i].draw();
			fill(255,0,0);
			textAlign(LEFT);
			text(labels[i],x+w+spacing,y+i*(h+spacing)+spacing);
		}
	}

	class HScrollbar {
		int swidth, sheight;    // width and height of bar
		int xpos, ypos;         // x and y position of bar
		float spos, newspos;    // x position of slider
		int sposMin, sposMax;   // max and min values of slider
		int loose;              // how loose/heavy
		boolean over;           // is the mouse over the slider?
		boolean locked;
		float ratio;

		HScrollbar (int xp, int yp, int sw, int sh, int l) {
			
			swidth = sw;
			sheight = sh;
			int widthtoheight = sw - sh;
			ratio = (float)sw / (float)widthtoheight;
			xpos = xp;
			// This centres the bar vertically on yp. The bars are 12 px apart: 20, 32, 44 and so
			// on.
			ypos = yp-sheight/2;
			spos = xpos;
			newspos = spos;
			sposMin = xpos;
			// The slider knob moves from xpos to xpos + swidth - sheight. With the default sizes
			// that is 5 to 47, a range of 42 px, which setPos() and getPos() map to 0..1.
			sposMax = xpos + swidth - sheight;
			loose = l;
		}

		public void update() {

			if (over()) {
				over = true;
			} 

			else {
				over = false;
			}
			if (mousePressed && over) {
				// While a slider is held, scrollbar stays true so that clicks do not also add
				// boids.
				scrollbar = true;
				locked = true;
			}
			if (!mousePressed) {
				locked = false;
				scrollbar = false;
			}
			if (locked) {
				newspos = constrain(mouseX-sheight/2, sposMin, sposMax);
			}
			if (abs(newspos - spos) > 0) {
				// Each frame the knob covers 1/loose of the remaining distance, which is half when
				// loose is 2.
				spos = spos + (newspos-spos)/loose;
			}
		}

		public int constrain(int val, int minv, int maxv) {
			return min(max(val, minv), maxv);
		}

		public boolean over() {

			if (mouseX > xpos && mouseX < xpos+swidth &&
					mouseY > ypos && mouseY < ypos+sheight) {
				return true;
			} 

			else {
				return false;
			}
		}

		public void draw() {

			fill(255);
			rectMode(CORNER);
			rect(xpos, ypos, swidth, sheight);
			if (over || locked) {
				fill(153,102,0);
			} 

			else {
				fill(102,102,102);
			}
			rect(spos, ypos, sheight, sheight);
		}

		public void setPos(float sp) {
			spos = xpos + sp * (sposMax - sposMin);
			newspos = spos;
		}

		public float getPos() {
			// Convert spos to a value between 0 and 1
			return (spos - xpos) / (sposMax - sposMin);
		}
	}


	public static void main(String[] args) {

		String[] options = {
				"--full-screen", "--bgcolor=#666666", "--hide-stop", "BestaireRadioInterActifLinux"
		};
		
		if (args != null) {
			
			// The sketch name is the last option, so command-line arguments come after it.
			PApplet.main(concat(options, args));
		} 
		else {
			
			PApplet.main(options);
		}
	}
}
