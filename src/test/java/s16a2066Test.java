/*
 * Drives the JavaFX maze app through its real scene in JUnit 5 tests. Each test builds a fresh app
 * and stage, then fires its buttons, menu item and text field. It reads the private maze, count,
 * canvas and grid by reflection and snapshots, with every scene access run through fx on the
 * JavaFX application thread. A breadth-first search over the 9 by 9 grid supplies shortest walks
 * and reachability. Tests that need a particular layout regenerate the maze up to 200 times until
 * it fits.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayDeque;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.canvas.Canvas;
import javafx.scene.control.Button;
import javafx.scene.control.MenuBar;
import javafx.scene.control.TextField;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.image.PixelReader;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.GridPane;
import javafx.stage.Stage;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class s16a2066Test {
	/**
	 * Cell codes as stored in the app's maze array; SOIL marks a cell the piece has left.
	 */
	static final int WALL = 0, ROAD = 1, KOMA = 2, GOAL = 3, SOIL = 4;
	// Button0 to Button3 move up, right, down and left: row and column steps.
	static final int[][] STEP = { { -1, 0 }, { 0, 1 }, { 1, 0 }, { 0, -1 } };

	s16a2066 app;
	Stage stage;

	@BeforeAll
	static void toolkit() {
		// Keeps the platform alive when the last stage closes after a test, so later tests can
		// still queue work.
		Platform.setImplicitExit(false);
		// Startup may run only once per JVM, so it sits in BeforeAll.
		Platform.startup(() -> {});
	}

	@BeforeEach
	void open() throws Exception {
		fx(() -> {
			app = new s16a2066();
			stage = new Stage();
			app.start(stage);
			return null;
		});
	}

	@AfterEach
	void close() throws Exception {
		fx(() -> { stage.close(); return null; });
		// Removes the file the save button writes, so one test cannot read another's output.
		new File("CanvasImage.png").delete();
	}

	/**
	 * Queues the job on the FX application thread and blocks until it ends; get rethrows a failure
	 * inside the job wrapped in ExecutionException, so it still fails the test.
	 */
	static <T> T fx(Callable<T> job) throws Exception {
		FutureTask<T> task = new FutureTask<>(job);
		Platform.runLater(task);
		return task.get();
	}

	Object field(String name) throws Exception {
		Field f = s16a2066.class.getDeclaredField(name);
		f.setAccessible(true);
		return fx(() -> f.get(app));
	}

	int[][] maze() throws Exception { return (int[][]) field("maze"); }

	int count() throws Exception { return (int) field("count"); }

	/**
	 * All presses run in one FX task, in order; fire calls each handler at once, so the state is
	 * settled when fx returns.
	 */
	void press(int... buttons) throws Exception {
		fx(() -> {
			for (int b : buttons)
				((Button) stage.getScene().lookup("#Button" + b)).fire();
			return null;
		});
	}

	void regenerate() throws Exception {
		fx(() -> {
			// Relies on position: the first item of the first menu in the top bar is the
			// regenerate command.
			MenuBar bar = (MenuBar) ((BorderPane) stage.getScene().getRoot()).getTop();
			bar.getMenus().get(0).getItems().get(0).fire();
			return null;
		});
	}

	PixelReader canvas() throws Exception {
		Canvas cv = (Canvas) field("cv");
		// With null parameters and no target image, the whole canvas is rendered into a new image.
		return fx(() -> cv.snapshot(null, null)).getPixelReader();
	}

	/** Tells which judgement image fills the canvas by a corner the name never reaches. */
	static boolean shows(PixelReader canvas, String image) {
		return canvas.getArgb(40, 20) == new Image(image).getPixelReader().getArgb(0, 0);
	}

	static int redPixels(PixelReader canvas) {
		int n = 0;
		// Scans 78 by 100 pixels from the origin, the canvas size the save test asserts.
		// 0xFFFF2020 counts as red; 0xFFC85050 does not, since its red is exactly 200.
		for (int x = 0; x < 78; x++)
			for (int y = 0; y < 100; y++) {
				int argb = canvas.getArgb(x, y);
				if ((argb >> 16 & 0xff) > 200 && (argb >> 8 & 0xff) < 80 && (argb & 0xff) < 80)
					n++;
			}
		return n;
	}

	/** The file name of the image drawn on top at a maze cell. */
	String shownAt(int row, int col) throws Exception {
		GridPane gp = (GridPane) field("maze_gp");
		return fx(() -> {
			String url = null;
			// When several views share a cell the last child wins; the indexes are unboxed, so
			// every child needs both set.
			for (Node n : gp.getChildren())
				if (GridPane.getRowIndex(n) == row && GridPane.getColumnIndex(n) == col)
					url = ((ImageView) n).getImage().getUrl();
			// A URL ending in /koma.png gives koma.png; a cell with no view leaves url null and
			// fails here.
			return url.substring(url.lastIndexOf('/') + 1);
		});
	}

	/** For each cell the piece can reach: the cell it is first reached from and the button. */
	static int[][] paths(int[][] m) {
		// Cells are numbered row times 9 plus column; unreached cells stay null, and the start's
		// -1 entries stop shortestWalk.
		int[][] from = new int[81][];
		ArrayDeque<Integer> queue = new ArrayDeque<>();
		queue.add(7 * 9 + 1);
		from[7 * 9 + 1] = new int[] { -1, -1 };
		while (!queue.isEmpty()) {
			int cell = queue.poll();
			for (int b = 0; b < 4; b++) {
				// No bounds check: only non-wall cells are queued, so with an all-wall outer ring
				// every neighbour stays in the grid. From the start, 64, button 0 gives 55, row 6
				// column 1.
				int next = (cell / 9 + STEP[b][0]) * 9 + cell % 9 + STEP[b][1];
				if (m[next / 9][next % 9] != WALL && from[next] == null) {
					from[next] = new int[] { cell, b };
					queue.add(next);
				}
			}
		}
		return from;
	}

	/** Buttons of a shortest walk from the piece to the goal. */
	static int[] shortestWalk(int[][] m) {
		int[][] from = paths(m);
		int n = 0;
		// Cell 16 is the goal. The chain runs from goal to start, so the walk is counted first and
		// filled from its end; an unreached goal throws here.
		for (int c = 1 * 9 + 7; from[c][0] >= 0; c = from[c][0])
			n++;
		int[] walk = new int[n];
		for (int c = 1 * 9 + 7; from[c][0] >= 0; c = from[c][0])
			walk[--n] = from[c][1];
		return walk;
	}

	@Test
	void startShowsWalledMazeWithPieceGoalAndBlankJudgement() throws Exception {
		assertEquals("自動生成迷路アプリ", stage.getTitle());
		assertTrue(stage.isShowing());
		int[][] m = maze();
		assertEquals(9, m.length);
		for (int i = 0; i < 9; i++) {
			assertEquals(9, m[i].length);
			assertTrue(m[0][i] == WALL && m[8][i] == WALL && m[i][0] == WALL && m[i][8] == WALL);
		}
		assertEquals(KOMA, m[7][1]);
		assertEquals(GOAL, m[1][7]);
		assertEquals("koma.png", shownAt(7, 1));
		assertEquals("goal.png", shownAt(1, 7));
		assertTrue(shows(canvas(), "result.png"));
	}

	@Test
	void buttonsMoveThePieceLeaveSoilAndStopAtWalls() throws Exception {
		// Needs the cells above and right of the start open so each of the four moves below can
		// succeed.
		for (int i = 0; i < 200 && !(maze()[6][1] == ROAD && maze()[7][2] == ROAD); i++)
			regenerate();
		assertTrue(maze()[6][1] == ROAD && maze()[7][2] == ROAD);
		GridPane gp = (GridPane) field("maze_gp");
		// One view a cell, two at the piece and at the goal.
		assertEquals(83, (int) fx(() -> gp.getChildren().size()));

		press(0);
		assertEquals(KOMA, maze()[6][1]);
		assertEquals(SOIL, maze()[7][1]);
		assertEquals("soil.png", shownAt(7, 1));
		assertEquals("koma.png", shownAt(6, 1));
		press(2);
		assertEquals(KOMA, maze()[7][1]);
		assertEquals(SOIL, maze()[6][1]);
		press(1);
		assertEquals(KOMA, maze()[7][2]);
		press(3);
		assertEquals(KOMA, maze()[7][1]);
		assertEquals(SOIL, maze()[7][2]);

		// Down and left of the start are the outer wall: the piece stays, the presses count.
		press(2, 3);
		assertEquals(KOMA, maze()[7][1]);
		// Six is the four moves plus the two blocked presses.
		assertEquals(6, count());
		// Moves must not add or drop views.
		assertEquals(83, (int) fx(() -> gp.getChildren().size()));
	}

	@Test
	void reachingTheGoalWithinSixteenPressesShowsPassWithTheName() throws Exception {
		int[] walk = shortestWalk(maze());
		// Pass is only expected when a shortest walk fits in 16 presses.
		for (int i = 0; i < 200 && walk.length > 16; i++) {
			regenerate();
			walk = shortestWalk(maze());
		}
		assertTrue(walk.length <= 16);
		press(walk);

		assertEquals(KOMA, maze()[1][7]);
		PixelReader canvas = canvas();
		assertTrue(shows(canvas, "pass.png"));
		assertTrue(redPixels(canvas) > 0);
	}

	@Test
	void theSeventeenthPressShowsFailure() throws Exception {
		// Down from the start is the outer wall, so these presses only raise the count.
		for (int i = 0; i < 16; i++)
			press(2);
		assertTrue(shows(canvas(), "result.png"));
		press(2);
		PixelReader canvas = canvas();
		assertTrue(shows(canvas, "failure.png"));
		assertTrue(redPixels(canvas) > 0);
	}

	@Test
	void enterDrawsTheTypedName() throws Exception {
		// One press is made before typing; after Enter the canvas must show pass.
		press(2);
		TextField field = (TextField) fx(() -> stage.getScene().lookup("#textfield"));
		for (String typed : new String[] { "", "Taro" }) {
			fx(() -> {
				field.setText(typed);
				field.fireEvent(new KeyEvent(KeyEvent.KEY_PRESSED, "", "", KeyCode.ENTER,
						false, false, false, false));
				return null;
			});
			PixelReader canvas = canvas();
			assertTrue(shows(canvas, "pass.png"));
			// An empty name must draw no red and a non-empty one some; the message names the typed
			// text.
			assertEquals(typed.isEmpty(), redPixels(canvas) == 0, typed);
		}
	}

	@Test
	void regenerateResetsCountJudgementAndMaze() throws Exception {
		// Thirty-four presses, past the failure point, so the reset is visible.
		for (int i = 0; i < 17; i++)
			press(0, 1);
		regenerate();

		assertEquals(0, count());
		assertTrue(shows(canvas(), "result.png"));
		int[][] m = maze();
		assertEquals(KOMA, m[7][1]);
		assertEquals(GOAL, m[1][7]);
		for (int[] row : m)
			for (int cell : row)
				assertNotEquals(SOIL, cell);
		assertEquals("koma.png", shownAt(7, 1));
	}

	@Test
	void everyMazeKnocksNineBarsAndClosesNoRoad() throws Exception {
		for (int i = 0; i < 200; i++) {
			regenerate();
			int[][] m = maze();
			// Outer wall 32, pillars 9, knocked bars 9.
			int walls = 0;
			for (int[] row : m)
				for (int cell : row)
					if (cell == WALL)
						walls++;
			assertEquals(50, walls);

			int reached = 0;
			for (int[] from : paths(m))
				if (from != null)
					reached++;
			// Every one of the 31 non-wall cells must be reachable from the start.
			assertEquals(81 - 50, reached);
		}
	}

	@Test
	void saveWritesTheCanvasAsCanvasImagePng() throws Exception {
		// Seventeen presses show failure, so the saved image differs from the blank judgement.
		for (int i = 0; i < 17; i++)
			press(2);
		fx(() -> {
			for (Node n : stage.getScene().getRoot().lookupAll(".button"))
				if (n instanceof Button b && "判定画像の保存".equals(b.getText()))
					b.fire();
			return null;
		});

		// getRGB returns ARGB like getArgb, so pixels compare directly; the size checks keep the
		// loop in bounds.
		BufferedImage saved = ImageIO.read(new File("CanvasImage.png"));
		assertEquals(78, saved.getWidth());
		assertEquals(100, saved.getHeight());
		PixelReader canvas = canvas();
		for (int x = 0; x < 78; x++)
			for (int y = 0; y < 100; y++)
				assertEquals(canvas.getArgb(x, y), saved.getRGB(x, y));
	}
}
