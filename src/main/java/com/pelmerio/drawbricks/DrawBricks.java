/*
 * Runs the main screen of a brick-drawing editor: one-finger taps on an OpenGL view are turned
 * into rays from the camera, and the first hit decides where a brick is placed, erased, repainted,
 * selected or used as a line end, depending on the active tool. The scene and camera are built
 * when the view reports its size. The `objects` list holds the ground plane plus every brick and
 * is what raycasts test, so bricks must be added to or removed from both `objects` and `scene`
 * together. Save writes the bricks and a thumbnail as JSON, open restores them, and share exports
 * a screenshot; save and share wait for the next drawn frame to capture it.
 */
package com.pelmerio.drawbricks;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.pelmerio.bricks3dengine.Camera;
import com.pelmerio.bricks3dengine.OpenGLView;
import com.pelmerio.bricks3dengine.OrbitControls;
import com.pelmerio.bricks3dengine.Raycaster;
import com.pelmerio.bricks3dengine.Scene;
import com.pelmerio.bricks3dengine.Texture;
import com.pelmerio.bricks3dengine.Vector2;
import com.pelmerio.bricks3dengine.Vector3;
import com.pelmerio.bricks3dengine.geometries.PlaneGeometry;
import com.pelmerio.bricks3dengine.lights.AmbientLight;
import com.pelmerio.bricks3dengine.lights.DirectionalLight;
import com.pelmerio.bricks3dengine.material.LineMaterial;
import com.pelmerio.bricks3dengine.material.Material;
import com.pelmerio.bricks3dengine.material.MeshMaterial;
import com.pelmerio.bricks3dengine.objects.Line;
import com.pelmerio.bricks3dengine.objects.Mesh;
import com.pelmerio.bricks3dengine.objects.Object3D;
import com.pelmerio.colorpicker.ColorPicker;
import com.pelmerio.util.BrickBuilder;
import com.pelmerio.util.Controller;
import com.pelmerio.util.ImageUtils;
import com.pelmerio.util.LineSegment;
import com.pelmerio.util.SimpleDialog;
import com.pelmerio.widget.BrickAdapter;
import com.pelmerio.widget.ColorButton;
import com.pelmerio.widget.GalleryAdapter;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Activity that owns the scene, the tool state and the menus.
 */
@SuppressWarnings("ConstantConditions") public class DrawBricks extends Activity {

	/**
	 * Request code for the gallery activity; onActivityResult opens the returned file only when
	 * this code and RESULT_OK both match.
	 */
	public static final int OPEN_FILE_RESULT_CODE = 1;
	private OpenGLView openGLView;
	
	/**
	 * Null until onReady runs, so rendering and raycasting rely on the view having reported its
	 * size first.
	 */
	private Camera.PerspectiveCamera camera;
	private Scene scene = new Scene();
	/**
	 * View size in pixels, stored by onReady and used to map touch coordinates into the -1..1
	 * range the raycaster takes.
	 */
	private float width, height;
	/**
	 * Reused both as a pixel drag delta and as a normalized screen point within one touch event.
	 */
	private Vector2 touchPoint = new Vector2();
	private Raycaster raycaster = new Raycaster();
	/**
	 * Raycast targets: the ground plane first, then bricks; grid lines and lights are in the scene
	 * but not here, so taps never hit them.
	 */
	private ArrayList<Object3D> objects = new ArrayList<>();
	private BrickBuilder brickBuilder;
	private BrickBuilder.Brick currentBrick;
	private Material brickMaterial, colorMaterial;
	private float prevTouchX, prevTouchY;
	private Dialog mainMenu;
	private String activeTool;
	/**
	 * Snapped centre of the first brick of a pending line; null means the line tool is waiting for
	 * its first tap.
	 */
	private Vector3 startPosition;
	/**
	 * Half the side of the ground plane; the plane is twice this wide and the grid spans
	 * -planeSize..planeSize.
	 */
	private int planeSize = 512;
	private int currentColor = -15364158;
	private OrbitControls orbitControls;
	/**
	 * When false, one-finger drags pan instead of rotating; toggled by onBTEnablePanClick.
	 */
	private boolean enableRotate = true;
	private ColorPicker colorPicker;
	private Line guideLine;
	private Controller controller;
	/**
	 * File the current drawing came from or was last saved to; null makes the next save create a
	 * new timestamped file.
	 */
	private File openFile;

	@Override protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);

		//Initialize brickBuilder
		brickBuilder = new BrickBuilder(this);
		// A brick type must be chosen before updateBrickType below, which reads its image and
		// material.
		currentBrick = brickBuilder.brickAtIndex(0);

		//Initialize controller
		controller = new Controller(this);
		// Controller must exist before setDefaultToolSelected, because selecting a tool calls
		// controller.deselectAllObjects.
		controller.attachViews((LinearLayout) findViewById(R.id.LLController));

		//Default tool
		setDefaultToolSelected();
		updateBrickType();

		openGLView = findViewById(R.id.OpenGLView);
		openGLView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {

				// The flag is applied on every event, so pressing the pan button takes effect on
				// the next touch without rebuilding the controls.
				if (!enableRotate) {
					orbitControls.setEnablePan(true);
					orbitControls.setEnableRotate(false);
				} else {
					orbitControls.setEnablePan(false);
					orbitControls.setEnableRotate(true);
				}

				orbitControls.onTouchEvent(event);

				// Camera moves are redrawn right away, before the tool logic runs.
				if (orbitControls.isUpdated())
					openGLView.render(scene, camera);

				switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:

						prevTouchX = event.getX();
						prevTouchY = event.getY();

						// Check intersections
						if (activeTool.equals("line_segment") && startPosition != null) {
							// Maps pixels to -1..1 with y flipped; for a 1000x1000 view, a touch
							// at (750, 250) gives (0.5, 0.5).
							touchPoint.set(
									(prevTouchX / width) * 2 - 1,
									-(prevTouchY / height) * 2 + 1
							);

							// Normalize touchPoint and check intersections
							raycaster.setFromCamera(touchPoint, camera);
							ArrayList<Raycaster.Intersection> intersects = raycaster.intersectObjects(objects);
							if (intersects.size() > 0) {
								final Raycaster.Intersection intersects0 = intersects.get(0);

								Vector3 endPosition = intersects0.point.clone();
								// Snaps the end the same way drawBrick would, so the preview ends
								// on the centre of the brick the tap would place.
								transformPosition(endPosition, intersects0.face.getNormal());

								// Only one guide line exists at a time; the old one is removed
								// before the new one is added.
								removeGuideLine();
								LineMaterial lineMaterial = new LineMaterial(0xFFFFA000, 2);
								guideLine = new Line(
										startPosition.x, startPosition.y, startPosition.z,
										endPosition.x, endPosition.y, endPosition.z, lineMaterial
								);
								scene.addObject(guideLine);
								render();
							}
						}
						break;
					case MotionEvent.ACTION_POINTER_UP:
					case MotionEvent.ACTION_UP:

						// Measures how far the finger moved since touch-down, in pixels, to tell a
						// tap from a drag.
						touchPoint.set(
								event.getX() - prevTouchX,
								event.getY() - prevTouchY
						);

						removeGuideLine();

						// Just ignore the next action if the user is rotating the camera
						if (touchPoint.length() > 10) {
							startPosition = null;
							render();
							break;
						}

						// Normalize touchPoint and check intersections
						touchPoint.set(
								(event.getX() / width) * 2 - 1,
								-(event.getY() / height) * 2 + 1
						);

						// Check intersections
						raycaster.setFromCamera(touchPoint, camera);
						// Intersections are taken nearest first, so index 0 is the surface the
						// user tapped.
						ArrayList<Raycaster.Intersection> intersects = raycaster.intersectObjects(objects);

						if (intersects.size() > 0) {
							final Raycaster.Intersection intersects0 = intersects.get(0);
							// The ground plane can be a drawing surface, but erase, paint and
							// select skip it so it is never removed or altered.
							boolean isPlane = intersects0.object.getGeometry() instanceof PlaneGeometry;

							if (activeTool.equals("erase")) {
								if (!isPlane) {
									scene.removeObject(intersects0.object);
									// Removed from both lists, so it is neither drawn nor hit by
									// later raycasts or written by save.
									objects.remove(intersects0.object);
								}
							} else if (activeTool.equals("controller")) {
								findViewById(R.id.TVControllerHelp).setVisibility(View.GONE);
								if (!isPlane)
									controller.selectObject(intersects0.object);
							} else if (activeTool.equals("paint_bucket")) {
								if (!isPlane)
									intersects0.object.setMaterial(colorMaterial);
							} else if (activeTool.equals("line_segment")) {

								if (startPosition == null) {
									// The first tap places a brick and keeps its snapped centre as
									// the line start.
									startPosition = drawBrick(
											intersects0.point.x,
											intersects0.point.y,
											intersects0.point.z,
											intersects0.face.getNormal()
									).position;
								} else {
									Vector3 endPosition = intersects0.point.clone();
									transformPosition(endPosition, intersects0.face.getNormal());

									final int w = currentBrick.getWidth();
									final int h = currentBrick.getHeight();
									final int d = currentBrick.getDepth();

									// Positions are divided by the brick size so LineSegment steps
									// in grid cells; with width 50, x = 125 becomes 2.5 cells.
									LineSegment.draw(
											startPosition.x / w, startPosition.y / h, startPosition.z / d,
											endPosition.x / w, endPosition.y / h, endPosition.z / d,
											new LineSegment.OnDrawListener() {
												@Override
												public void onDraw(float x, float y, float z) {
													// Each step is scaled back to world units and
													// re-snapped by drawBrick, using the end tap's face
													// normal for every brick in the line.
													drawBrick(
															w * x, h * y, d * z,
															intersects0.face.getNormal()
													);
												}
											}
									);

									// Resetting lets the next tap start a new line.
									startPosition = null;
								}
							} else if (activeTool.equals("pencil")) {
								drawBrick(
										intersects0.point.x,
										intersects0.point.y,
										intersects0.point.z,
										intersects0.face.getNormal()
								);
							}

							render();
						}
						break;
				}
				return true;
			}
		});
		openGLView.setOnReadyListener(new OpenGLView.OnReadyListener() {
			@Override
			public void onReady(float width, float height) {
				// Set outside variables
				DrawBricks.this.width = width;
				DrawBricks.this.height = height;

				// Create a camera
				camera = new Camera.PerspectiveCamera(40, width / height, 1, 10000);
				camera.updateProjectionMatrix();
				camera.position.set(500, 800, 1300);
				orbitControls = new OrbitControls(camera, width, height);

				if (scene.isEmpty()) {

					// Create plane
					PlaneGeometry planeGeometry = new PlaneGeometry(planeSize * 2, planeSize * 2);
					// Turns the plane from vertical to horizontal so it lies at y = 0 under the
					// bricks.
					planeGeometry.rotateX((float) -Math.PI / 2);

					// The texture tiles 32 times across each side; with planeSize 512 each tile
					// spans 1024 / 32 = 32 units.
					planeGeometry.setUVsRepeat(32, 32).flipUVsY();
					Texture texture = new Texture(DrawBricks.this, R.drawable.plane_texture);
					texture.setTileMode(2);
					MeshMaterial planeMaterial = new MeshMaterial(texture);
					planeMaterial.setEnableLighting(false);
					planeMaterial.setOpacity(.5f);

					Mesh plane = new Mesh(planeGeometry, planeMaterial);
					scene.addObject(plane);
					// The plane joins objects so taps on empty ground still hit something to build
					// on.
					objects.add(plane);

					// Create lines
					LineMaterial lbm1 = new LineMaterial(0xFF949494, 1);
					LineMaterial lbm2 = new LineMaterial(0xFF404040, 1);
					// Lines every 64 units from -512 to 512 give 17 lines in each direction; the
					// pair through the origin uses the second material.
					for (int i = -planeSize; i <= planeSize; i += 64) {
						LineMaterial material = i == 0 ? lbm2 : lbm1;
						scene.addObject(new Line(-planeSize, 0, i, planeSize, 0, i, material));
						scene.addObject(new Line(i, 0, -planeSize, i, 0, planeSize, material));
					}

					// Create lights
					scene.addObject(new AmbientLight(0xFF808080));

					DirectionalLight directionalLight = new DirectionalLight(0xFFFFFFFF);
					// The vector is normalized so it works as a light direction rather than a
					// position.
					directionalLight.position.set(1, .75f, .5f).normalize();
					scene.addObject(directionalLight);
				}

				// Render
				render();
			}
		});
		openGLView.init();
	}

	@Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// The gallery returns the chosen path in the "filename" extra.
		if (resultCode == RESULT_OK && requestCode == OPEN_FILE_RESULT_CODE)
			open(data.getStringExtra("filename"));
	}

	@Override public void onBackPressed() {

		// After onReady the plane is the only entry when there are no bricks, so an empty drawing
		// exits without asking.
		if (objects.size() <= 1)
			super.onBackPressed();
		else {

			final Dialog dialog = new Dialog(this, R.style.DarkDialog);
			View view = LayoutInflater.from(this).inflate(R.layout.exit_app_menu, null);

			view.findViewById(R.id.TVExit).setOnClickListener(new View.OnClickListener() {
				@Override public void onClick(View v) {
					finish();
				}
			});
			view.findViewById(R.id.TVSaveAndExit).setOnClickListener(new View.OnClickListener() {
				@Override public void onClick(View v) {
					// save only starts the write; the file and thumbnail are written on the next
					// drawn frame.
					save();
					finish();
				}
			});
			view.findViewById(R.id.TVCancel).setOnClickListener(new View.OnClickListener() {
				@Override public void onClick(View v) {
					dialog.dismiss();
				}
			});

			dialog.setContentView(view);
			dialog.show();
		}
	}

	public BrickBuilder getBrickBuilder() {
		return brickBuilder;
	}
	public void render() {
		openGLView.render(scene, camera);
	}
	public ArrayList<Object3D> getObjects() {
		return objects;
	}
	public Scene getScene() {
		return scene;
	}

	/**
	 * Safe to call when there is no guide line; clears the field so it is not removed twice.
	 */
	private void removeGuideLine() {
		// Remove guide line
		if (guideLine != null) {
			scene.removeObject(guideLine);
			guideLine = null;
		}
	}

	/**
	 * Snaps a hit point to the centre of a grid cell the size of the current brick, in place. The
	 * face normal is added first to push the point out of the surface it hit. Example with a
	 * 50-unit brick hitting the plane at y = 0 with normal (0,1,0): y becomes 1, 1/50 floors to 0,
	 * times 50 is 0, plus 25 gives 25. Hitting a brick's top at y = 50 gives 51, cell 1, centre
	 * 75. Half sizes use integer division, so an odd size such as 25 adds 12.
	 */
	private void transformPosition(Vector3 position, Vector3 faceNormal) {
		final int w = currentBrick.getWidth();
		final int h = currentBrick.getHeight();
		final int d = currentBrick.getDepth();
		position.add(faceNormal).divideScalar(w, h, d).floor().multiplyScalar(w, h, d).addScalar(w / 2, h / 2, d / 2);
	}

	/**
	 * Places one brick of the current type and colour at the snapped position and returns its
	 * mesh; the tag stores the brick index that save uses to find the brick name.
	 */
	private Mesh drawBrick(float x, float y, float z, Vector3 faceNormal) {
		Mesh object = new Mesh(currentBrick.getGeometry(), brickMaterial);
		object.setTag(currentBrick.getIndex());
		// Set position and snap it to the brick grid
		transformPosition(object.position.set(x, y, z), faceNormal);
		// Add to objects and scene
		scene.addObject(object);
		objects.add(object);
		return object;
	}

	/**
	 * Opens a grid of brick types with the current one marked; choosing one replaces currentBrick
	 * and rebuilds the materials.
	 */
	public void onBTBrickTypeClick(View view) {
		final Dialog dialog = new Dialog(this, R.style.DarkDialog);
		View dialogView = LayoutInflater.from(this).inflate(R.layout.brick_type_dialog, null);
		// Create adapter
		BrickAdapter adapter = new BrickAdapter(this, brickBuilder.getBrickList());
		adapter.setSelectedPosition(currentBrick.getIndex());
		// Set adapter to gridView
		GridView gridView = dialogView.findViewById(R.id.GridView);
		gridView.setAdapter(adapter);
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

				// Picking a brick while erasing switches back to the pencil so the choice can be
				// used at once.
				if (activeTool.equals("erase"))
					setDefaultToolSelected();

				// Change the brick type
				currentBrick = brickBuilder.brickAtIndex(position);
				updateBrickType();
				// Close the dialog
				dialog.dismiss();
			}
		});
		// Show dialog
		dialog.setContentView(dialogView);
		dialog.show();
	}

	/**
	 * Returns the app folder on external storage, creating it and any missing parents if needed.
	 */
	public static File getRootDir() {
		File main = new File(Environment.getExternalStorageDirectory(), "DrawBricks");

		if (!main.isDirectory())
			//noinspection ResultOfMethodCallIgnored
			main.mkdirs();

		return main;
	}

	/**
	 * Saves in two stages. The brick list is serialized now. The view is then reset and a
	 * thumbnail is taken on the next drawn frame, added to the JSON and written to disk. Failures
	 * in either stage are reported with a toast.
	 */
	public void save() {

		try {
			final JSONObject data = new JSONObject();
			JSONArray bricks = new JSONArray();

			for (final Object3D object : objects) {
				// The ground plane is not saved; open only rebuilds bricks.
				if (!(object.getGeometry() instanceof PlaneGeometry)) {
					JSONObject item = new JSONObject();
					// The tag set by drawBrick or open holds the brick index, which is stored as a
					// name for open to look up again.
					item.put("name", brickBuilder.brickAtIndex((int) object.getTag()).getName());
					item.put("color", ((MeshMaterial) object.getMaterial()).getColor());

					item.put("pos", new JSONArray() {
						{
							put(object.position.x);
							put(object.position.y);
							put(object.position.z);
						}
					});

					item.put("scl", new JSONArray() {
						{
							put(object.scale.x);
							put(object.scale.y);
							put(object.scale.z);
						}
					});

					// Rotation is saved as a quaternion in x, y, z, w order, the same order open
					// reads it back.
					item.put("rot", new JSONArray() {
						{
							put(object.quaternion.x);
							put(object.quaternion.y);
							put(object.quaternion.z);
							put(object.quaternion.w);
						}
					});

					bricks.put(item);
				}
			}

			data.put("bricks", bricks);
			// Resetting the view before capture gives every thumbnail the same default angle.
			orbitControls.reset();

			openGLView.setOnDrawFrameListener(new OpenGLView.OnDrawFrameListener() {
				@Override
				public void onDrawFrame() {
					// Clearing the listener first makes it run for one frame only.
					openGLView.setOnDrawFrameListener(null);
					try {
						// A 320-pixel-wide image embedded as Base64 under "sample" in the file.
						Bitmap bitmap = openGLView.generateBitmap(320, 0);
						final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
						bitmap.compress(Bitmap.CompressFormat.PNG, 100, byteArrayOutputStream);

						String base64Image = Base64.encodeToString(byteArrayOutputStream.toByteArray(), Base64.DEFAULT);
						data.put("sample", base64Image);

						if (openFile == null) {
							SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss");
							// A first save names the file by date and time, for example
							// 2020-01-31_14-05-09.brk, and later saves overwrite it.
							openFile = new File(GalleryAdapter.getGalleryDir(), sdf.format(new Date()) + ".brk");
						}

						FileWriter fw = new FileWriter(openFile);
						try {
							fw.write(data.toString());
							fw.flush();
						} finally {
							fw.close();
						}

						// Toasts are posted with runOnUiThread so they are shown on the UI thread
						// whichever thread runs the frame listener.
						runOnUiThread(new Runnable() {
							public void run() {
								Toast.makeText(DrawBricks.this, R.string.successfully_saved_file, Toast.LENGTH_SHORT).show();
							}
						});
					} catch (Exception e) {
						e.printStackTrace();
						runOnUiThread(new Runnable() {
							public void run() {
								Toast.makeText(DrawBricks.this, R.string.something_went_wrong, Toast.LENGTH_SHORT).show();
							}
						});
					}
				}
			});

			// This render triggers the frame that the listener above captures.
			openGLView.render(scene, camera);
		} catch (Exception e) {
			e.printStackTrace();
			Toast.makeText(this, R.string.something_went_wrong, Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Removes every brick but keeps the plane, grid and lights, and forgets the open file so the
	 * next save writes a new one.
	 */
	public void clear() {
		startPosition = null;
		controller.deselectAllObjects();
		orbitControls.reset();

		// Remove all bricks, keeping the plane
		for (int i = objects.size() - 1; i >= 0; i--) {
			Object3D object = objects.get(i);
			if (!(object.getGeometry() instanceof PlaneGeometry)) {
				objects.remove(i);
				scene.removeObject(object);
			}
		}

		openFile = null;
		render();
	}

	/**
	 * Loads a saved drawing in place of the current one; a missing file is ignored and errors are
	 * only logged.
	 */
	public void open(String filename) {
		File file = new File(filename);
		if (file.exists()) {
			try {
				FileReader fr = new FileReader(file);
				BufferedReader br = new BufferedReader(fr);
				String jsonString = "", line;
				try {
					while ((line = br.readLine()) != null)
						jsonString += line;
				} finally {
					fr.close();
				}

				JSONObject data = new JSONObject(jsonString);
				JSONArray bricks = data.getJSONArray("bricks");
				// Clearing happens only after the JSON parses and has a "bricks" array, so a file
				// that fails there leaves the current drawing unchanged.
				clear();

				for (int i = 0; i < bricks.length(); i++) {
					JSONObject item = bricks.getJSONObject(i);
					BrickBuilder.Brick brick = brickBuilder.getBrickByName(item.getString("name"));
					// Bricks are matched by name and given a material built from the stored
					// colour.
					Mesh object = new Mesh(brick.getGeometry(), brick.getMaterial(item.getInt("color")));
					// Restores the index tag so the brick can be saved again.
					object.setTag(brick.getIndex());

					//Set the position
					JSONArray v = item.getJSONArray("pos");
					object.position.set(
							(float) v.getDouble(0),
							(float) v.getDouble(1),
							(float) v.getDouble(2)
					);

					//Set the scale
					v = item.getJSONArray("scl");
					object.scale.set(
							(float) v.getDouble(0),
							(float) v.getDouble(1),
							(float) v.getDouble(2)
					);

					//Set the rotation
					v = item.getJSONArray("rot");
					object.quaternion.set(
							(float) v.getDouble(0),
							(float) v.getDouble(1),
							(float) v.getDouble(2),
							(float) v.getDouble(3)
					);

					//Add object
					scene.addObject(object);
					objects.add(object);
				}

				render();
				// Set only after every brick is loaded, so later saves overwrite this file.
				openFile = file;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Captures the next drawn frame at full size, writes it as a PNG in the temp folder and opens
	 * a share chooser.
	 */
	public void share() {
		openGLView.setOnDrawFrameListener(new OpenGLView.OnDrawFrameListener() {
			@Override
			public void onDrawFrame() {
				openGLView.setOnDrawFrameListener(null);
				Bitmap bitmap = openGLView.generateBitmap();

				File tempDir = new File(getRootDir(), "temp/");
				if (!tempDir.isDirectory()) {
					//noinspection ResultOfMethodCallIgnored
					tempDir.mkdir();
				}

				File[] tempFiles = tempDir.listFiles();
				// Files left from earlier shares are deleted so the temp folder holds only the
				// newest image.
				for (File f : tempFiles) {
					if (f.isFile())
						//noinspection ResultOfMethodCallIgnored
						f.delete();
				}

				// The timestamp gives each shared image a new name.
				File output = new File(tempDir, "shared-" + System.currentTimeMillis() + ".png");
				if (output.isFile())
					//noinspection ResultOfMethodCallIgnored
					output.delete();

				ImageUtils.savePNG(bitmap, output);
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("image/png");
				shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(output));
				startActivity(Intent.createChooser(shareIntent, getString(R.string.share_file_using)));
			}
		});
		render();
	}

	/**
	 * The gallery activity's result comes back through onActivityResult.
	 */
	public void showGalleryDialog() {
		Intent intent = new Intent(this, Gallery.class);
		startActivityForResult(intent, OPEN_FILE_RESULT_CODE);
	}

	public void showAboutDialog() {
		Dialog dialog = new Dialog(this, R.style.DarkDialog);
		View dialogView = LayoutInflater.from(this).inflate(R.layout.about, null);


		try {
			PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			((TextView)dialogView.findViewById(R.id.TVVersion)).setText("Version "+pInfo.versionName);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		dialog.setContentView(dialogView);
		dialog.show();
	}

	/**
	 * Refreshes the brick preview and colour button and rebuilds both materials from currentColor;
	 * bricks already drawn keep their old materials.
	 */
	public void updateBrickType() {
		((ImageView) findViewById(R.id.IVBrickType)).setImageBitmap(currentBrick.getSampleImage());
		ColorButton colorButton = findViewById(R.id.ColorButton);
		colorButton.setInnerColor(currentColor);
		colorMaterial = new MeshMaterial(currentColor);
		brickMaterial = currentBrick.getMaterial(currentColor);
	}

	/**
	 * Builds the menu dialog the first time and reuses it afterwards, so the listeners and ad are
	 * set up once.
	 */
	public void onBTMenuClick(View view) {

		if (mainMenu == null) {

			mainMenu = new Dialog(this, R.style.DarkDialog);
			final View dialogView = LayoutInflater.from(this).inflate(R.layout.main_menu, null);

			dialogView.findViewById(R.id.TVSave).setOnClickListener(new View.OnClickListener() {
				@Override public void onClick(View v) {
					save();
					mainMenu.dismiss();
				}
			});
			dialogView.findViewById(R.id.TVOpen).setOnClickListener(new View.OnClickListener() {
				@Override public void onClick(View v) {
					showGalleryDialog();
					mainMenu.dismiss();
				}
			});
			dialogView.findViewById(R.id.TVClear).setOnClickListener(new View.OnClickListener() {
				@Override public void onClick(View v) {
					SimpleDialog.show(DrawBricks.this, R.string.do_you_want_clear_bricks, new SimpleDialog.OnConfirmListener() {
						@Override
						public void onConfirm(String text) {
							clear();
						}
					});
					mainMenu.dismiss();
				}
			});
			dialogView.findViewById(R.id.TVShare).setOnClickListener(new View.OnClickListener() {
				@Override public void onClick(View v) {
					// The menu stays open here; the capture happens on the next frame.
					share();
				}
			});
			dialogView.findViewById(R.id.TVResetView).setOnClickListener(new View.OnClickListener() {
				@Override public void onClick(View v) {
					orbitControls.reset();
					render();
					mainMenu.dismiss();
				}
			});
			dialogView.findViewById(R.id.TVAbout).setOnClickListener(new View.OnClickListener() {
				@Override public void onClick(View v) {
					showAboutDialog();
					mainMenu.dismiss();
				}
			});
			
			// Build the ad request off the UI thread, then load it on the UI thread
			(new Thread(new Runnable() {
				@Override public void run() {
					final AdRequest adRequest = new AdRequest.Builder().build();
					runOnUiThread(new Runnable() {
						public void run() {
							((AdView) dialogView.findViewById(R.id.AdView)).loadAd(adRequest);
						}
					});
				}
			})).start();

			mainMenu.setContentView(dialogView);
		}

		mainMenu.show();
	}

	/**
	 * Toggles between pan and rotate; the selected state of the button mirrors the pan mode.
	 */
	public void onBTEnablePanClick(View view) {
		if (view.isSelected()) {
			enableRotate = true;
			view.setSelected(false);
		} else {
			enableRotate = false;
			view.setSelected(true);
		}
	}

	/**
	 * Tool buttons carry tags such as "tool_pencil"; the part after "tool_" becomes activeTool.
	 * Any pending line start is dropped, and only the tapped tool stays selected.
	 */
	public void onBTToolClick(View view) {
		startPosition = null;
		LinearLayout toolbar = findViewById(R.id.LLToolbar);
		for (int i = 0; i < toolbar.getChildCount(); i++) {
			View child = toolbar.getChildAt(i);
			if (child.getTag() != null && child.getTag().toString().startsWith("tool_"))
				child.setSelected(false);
		}
		view.setSelected(true);
		activeTool = view.getTag().toString().replace("tool_", "");

		LinearLayout LLController = findViewById(R.id.LLController);
		// The controller panel is shown only for its own tool; leaving it deselects objects and
		// redraws only if something was selected.
		if (view.getTag().equals("tool_controller")) {
			LLController.setVisibility(View.VISIBLE);
			findViewById(R.id.TVControllerHelp).setVisibility(View.VISIBLE);
		} else {
			LLController.setVisibility(View.GONE);
			if (controller.deselectAllObjects())
				render();
		}
	}

	/**
	 * The pencil is the default tool at start-up and after picking a brick or colour while
	 * erasing.
	 */
	public void setDefaultToolSelected() {
		onBTToolClick(findViewById(R.id.LLToolbar).findViewWithTag("tool_pencil"));
	}

	/**
	 * The picker is created once and reused, opening each time with the current colour.
	 */
	public void onBTShowColorPickerClick(View view) {
		if (colorPicker == null)
			colorPicker = new ColorPicker(this);

		colorPicker.setCurrentColor(currentColor);
		colorPicker.show(new ColorPicker.OnConfirmListener() {
			@Override
			public void onConfirm(int color) {
				if (activeTool.equals("erase"))
					setDefaultToolSelected();

				currentColor = color;
				updateBrickType();
			}
		});
	}
}
