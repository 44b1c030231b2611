/*
 * A JavaFX maze game. createMaze fills a 9×9 int grid by the rod-toppling method, and updateMaze
 * mirrors that grid into a GridPane of 50-pixel images after every change. The four arrow buttons
 * move the piece through ButtonEventHandler, which edits the shared maze array and the press
 * counter count. drawCanvas reads count and name to paint a small pass, fail or blank result image
 * on the canvas. The map menu resets count and rebuilds the maze, the text field sets the name
 * drawn on the result, and the save button writes the canvas to a PNG. start must create cv before
 * calling drawCanvas and maze_gp before calling createMaze, since both methods draw into them.
 */
import java.io.File;

import javafx.application.Application;
import javafx.collections.ObservableList;
import javafx.embed.swing.SwingFXUtils;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.scene.Scene;
import javafx.scene.canvas.Canvas;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuBar;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TextField;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.image.WritableImage;
import javafx.scene.layout.Background;
import javafx.scene.layout.BackgroundFill;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.stage.Stage;

import javax.imageio.ImageIO;

public class s16a2066 extends Application{

	///// インスタンス変数の定義 //////////////
	private Canvas cv; // キャンバスレイヤー
	private GraphicsContext gc; // グラフィクスコンテキスト
	private Button player_bts[]; // 迷路に使うボタン
	private Button panel_bts[]; // コントローラーに使うボタン
	private ImageView player_ivs[]; // 迷路に使うイメージ
	private ImageView panel_ivs[]; // コントローラーに使うイメージ

	// 迷路や判定画像に使うイメージ
	private Image wall_img = new Image("wall.png");
	/**
	 * These image names and wall_img have no URL scheme, so they are looked up as classpath
	 * resources, and all seven load when the application object is built, before start runs.
	 */
	private Image road_img = new Image("road.png");
	private Image koma_img = new Image("koma.png");
	private Image goal_img = new Image("goal.png");
	private Image soil_img = new Image("soil.png");
	private Image pass_img = new Image("pass.png");
	private Image fail_img = new Image("failure.png");

	// GridPaneに使うイメージ
	private ImageView wall_iv;
	private ImageView road_iv;
	private ImageView koma_iv;
	private ImageView goal_iv;
	private ImageView soil_iv;

	private GridPane maze_gp; // ラビリンスを描くためのGridPane
	/**
	 * maze is indexed [row][column] and holds the WALL to SOIL codes below; createMaze replaces
	 * the whole array.
	 */
	private int[][] maze = new int[9][9]; // 迷路用の配列
	/**
	 * count is the number of arrow-button presses since the last regeneration; it stops rising at
	 * 17, the first value drawCanvas treats as failure.
	 */
	private int count = 0;
	private static final int WALL = 0;
	private static final int ROAD = 1;
	private static final int KOMA = 2;
	private static final int GOAL = 3;
	private static final int SOIL = 4;
	/**
	 * name is the text painted on the pass or fail image; it changes only when Enter is pressed in
	 * the text field.
	 */
	private String name = "name";
	


	public void start(Stage stage) throws Exception{

		// キャンバスの生成
		cv = new Canvas(78, 100);
		gc = cv.getGraphicsContext2D();
		gc.setFill(Color.WHITE);
		gc.fillRect(0, 0, cv.getWidth(), cv.getHeight());
		
		// drawCanvas needs cv, so it can only run after cv is created; with count still 0 it
		// paints the blank result.png.
		drawCanvas();

		// メニューバーの生成
		MenuBar menu_bar = new MenuBar();
		menu_bar.setBackground(new Background(
			new BackgroundFill(Color.LIGHTGRAY, null, null)));
		Menu menu = new Menu("マップ");
		MenuItem menuitem = new MenuItem("再生成");
		menuitem.setId("rege"); // IDを付ける
		menu_bar.getMenus().add(menu);
		menu.getItems().add(menuitem);

		// ラベルの生成
		Font font = new Font("HGSoeiKakupoptai", 15);
		Label information_label = new Label(
			"棒倒し法で自動生成した迷路です。\nゴールするまでの間にボタンを押した回数が１６回未満なら合格！１６回を超えると不合格…。");
		information_label.setPadding(new Insets(0, 20, 20, 20));
		information_label.setFont(font);

		// テキストフィールドを生成
		TextField text_field = new TextField();
		text_field.setPromptText("Name");
		text_field.setId("textfield");

		// ボタンを生成
		Button button = new Button("判定画像の保存");
		SaveEventHandler savehandler = new SaveEventHandler(); // イベントハンドラー
		button.addEventHandler(ActionEvent.ANY, savehandler);

		////////// 迷路に関するGridPaneの生成 //////////////
		maze_gp = new GridPane(); // GridPaneの生成
		// maze_gp must already exist here, because createMaze ends in updateMaze, which fills it.
		createMaze(); // 迷路の生成
		maze_gp.setPadding(new Insets(20));
		maze_gp.setBackground(new Background(new BackgroundFill(Color.LIGHTGRAY, null, null)));

		////////// ボタン生成部分 //////////////////////
		panel_ivs = new ImageView[4];
		panel_bts = new Button[4];

		for (int i = 0; i < panel_bts.length; i++) {
			// The index picks panel0.png to panel3.png and also forms the IDs Button0 to Button3,
			// which ButtonEventHandler reads as up, right, down and left.
			panel_ivs[i] = new ImageView("panel" + i + ".png");
			panel_bts[i] = new Button();
			// ボタンにイメージを貼り付ける
			panel_bts[i].setGraphic(panel_ivs[i]);
			// IDを付ける
			String id_name = "Button" + i;
			panel_bts[i].setId(id_name);
		}

		// イベントハンドラーを登録。ハンドラーを次々と使いまわす。
		MenuEventHandler menuHandler = new MenuEventHandler();
		// The handler is registered on the Menu itself, and the regenerate item's action reaches
		// it as the event travels up to the item's parent menu.
		menu.addEventHandler(ActionEvent.ANY, menuHandler);

		ButtonEventHandler buttonHandler = new ButtonEventHandler();
		for (int i = 0; i < panel_bts.length; i++) {
			panel_bts[i].addEventHandler(ActionEvent.ANY, buttonHandler);
		}

		TextFieldEventHandler textHandler = new TextFieldEventHandler();
		// A TextField fires its ActionEvent when Enter is pressed, so typing alone does not change
		// name.
		text_field.addEventHandler(ActionEvent.ANY, textHandler);

		////////// コントローラーのVBoxを作る //////////////
		VBox panel_vbox = new VBox(); // VBoxのオブジェクト生成
		ObservableList observableList = panel_vbox.getChildren();
		observableList.add(panel_bts[0]); // 上のボタン
		observableList.add(panel_bts[1]); // 右のボタン
		observableList.add(panel_bts[2]); // 下のボタン
		observableList.add(panel_bts[3]); // 左のボタン
		panel_vbox.setSpacing(10);
		panel_vbox.setPadding(new Insets(10));

		// ラビリンスの右側
		VBox right_vbox = new VBox();
		ObservableList right_ol = right_vbox.getChildren();
		// キャンバス、コントローラー(VBox)、テキストフィールド、ボタン　を追加
		right_ol.add(cv);
		right_ol.add(panel_vbox);
		right_ol.add(text_field);
		right_ol.add(button);
		right_vbox.setSpacing(10);
		right_vbox.setPadding(new Insets(20));

		HBox panel = new HBox();
		ObservableList to_hbox = panel.getChildren();
		to_hbox.add(maze_gp);
		to_hbox.add(right_vbox);
		panel.setPadding(new Insets(20));

		// BorderPaneを作る。これが全体に適用される。
		BorderPane root = new BorderPane(); // BorderPaneのオブジェクト生成
		root.setTop(menu_bar); // 上にメニューバー
		root.setCenter(panel); 
		root.setBottom(information_label);
		// With no root background, the scene's fill colour shows around the panels.
		root.setBackground(null);

		// シーングラフの構成が終わったのでシーンを設定。
		Scene scene = new Scene(root);
		scene.setFill(Color.rgb(88, 115, 134));
		stage.setScene(scene); // ステージにシーンを設定

		stage.setTitle("自動生成迷路アプリ"); // ウィンドウタイトルを設定
		stage.setMaxWidth(700);
		stage.setMaxHeight(650);
		stage.setMinWidth(700);
		// Equal minimum and maximum sizes fix the window at 700 by 650.
		stage.setMinHeight(650);
		stage.show(); // 表示
	}

	// 迷路の中身を記録するプログラム
	class MakeMaze{

		private int wall = 0; // 道は1、壁は0とすると見やすい
		private int road = 1;

		// 迷路のマスに関する定数を設定
		private int maze_size = 9; // 迷路のサイズ

		// 迷路の中身を記録 9×9の壁//////////迷路の作成/////////
		int maze[][] = { { wall, wall, wall, wall, wall, wall, wall, wall, wall },
		{ wall, road, road, road, road, road, road, road, wall },
		{ wall, road, wall, road, wall, road, wall, road, wall },
		{ wall, road, road, road, road, road, road, road, wall },
		{ wall, road, wall, road, wall, road, wall, road, wall },
		{ wall, road, road, road, road, road, road, road, wall },
		{ wall, road, wall, road, wall, road, wall, road, wall },
		{ wall, road, road, road, road, road, road, road, wall },
		{ wall, wall, wall, wall, wall, wall, wall, wall, wall } };
		
	}
	

	// 迷路の画像が変わった場合は再描写する
	private void drawCanvas() {

		GraphicsContext gc = cv.getGraphicsContext2D();

		// 背景を白で塗る
		gc.setFill(Color.WHITE);
		gc.fillRect(0, 0, cv.getWidth(), cv.getHeight());

		// A count of 17 draws the failure image, 1 to 16 the pass image, and 0 (a fresh or
		// regenerated maze) the blank result.png. The name is drawn only in the first two cases,
		// at (5, 90) near the bottom of the 78 by 100 canvas.
		if (count > 16) {
			gc.drawImage(fail_img, 0, 0);
			gc.setFill(Color.RED);
			gc.setFont(new Font(20));
			gc.fillText(name, 5, 90);
		} else if (count != 0) {
			gc.drawImage(pass_img, 0, 0);
			gc.setFill(Color.RED);
			gc.setFont(new Font(20));
			gc.fillText(name, 5, 90);
		} else
			gc.drawImage(new Image("result.png"), 0, 0);

	}

	// イベントハンドラ
	// 迷路に使うボタンのイベントハンドラ
	private class ButtonEventHandler implements EventHandler<ActionEvent> {
		public void handle(ActionEvent evt) {
			Button bt = (Button)evt.getTarget();
			String s = bt.getId(); // ボタンのIDを取得

			// A press counts even when a wall blocks the move. The guard caps count at 17, and
			// reaching 17 switches the canvas to failure at once.
			if (count <= 16)
				count = count + 1;
			if (count > 16)
				drawCanvas();

			// コマの位置を検索
			int x = 0;
			int y = 0;
			// This is a row-major scan, with x as the row and y as the column; the grid holds
			// exactly one KOMA cell, so the scan ends on it.
			for (int kouho_x = 0; kouho_x < 9; kouho_x++) {
				for (int kouho_y = 0; kouho_y < 9; kouho_y++) {
					if (maze[kouho_x][kouho_y] == KOMA) {
						x = kouho_x;
						y = kouho_y;
					}
				}
			}

			// Neighbour indices stay within 0..8, because the piece never stands on the border:
			// border cells are WALL, and moves into a wall are refused.
			if (s.equals("Button0")) {
				if (maze[x - 1][y] != WALL) {
					// ゴールに着いたら判定画像を描き直す
					if (maze[x - 1][y] == GOAL) {
						// This redraws before the move, using a count that already includes this
						// press. Every press from the 17th on also redraws it, as do a name entry
						// and a regeneration.
						drawCanvas();
					}
					// コマの跡を土に変える
					maze[x][y] = SOIL;
					// コマの位置を変える
					maze[x - 1][y] = KOMA;
				}
			} else if (s.equals("Button1")) {
				// Button1 moves right (column + 1). The cell left behind becomes SOIL, and
				// stepping onto GOAL overwrites that cell with KOMA, so the goal image disappears.
				if (maze[x][y + 1] != WALL) {
					if (maze[x][y + 1] == GOAL) {
						drawCanvas();
					}
					maze[x][y] = SOIL;
					maze[x][y + 1] = KOMA;
				}
			} else if (s.equals("Button2")) {
				// Button2 moves down (row + 1), following the same wall and goal checks.
				if (maze[x + 1][y] != WALL) {
					if (maze[x + 1][y] == GOAL) {
						drawCanvas();
					}
					maze[x][y] = SOIL;
					maze[x + 1][y] = KOMA;
				}
			} else if (s.equals("Button3")) {
				// Button3 moves left (column - 1).
				if (maze[x][y - 1] != WALL) {
					if (maze[x][y - 1] == GOAL) {
						drawCanvas();
					}
					maze[x][y] = SOIL;
					maze[x][y - 1] = KOMA;
				}
			}

			// The grid is redrawn after every press, even a blocked one, and all 81 cells are
			// rebuilt.
			updateMaze();
		}
	}

	// メニューのイベントハンドラ
	private class MenuEventHandler implements EventHandler<ActionEvent> {
		public void handle(ActionEvent evt) {
			// count is reset before drawCanvas so that the canvas returns to the blank result
			// image.
			count = 0;
			// 判定のイメージを元の何もないイメージに戻す
			drawCanvas();
			// 再度迷路の生成を行う
			createMaze();
		}
	}

	// テキストフィールドのイベントハンドラ
	private class TextFieldEventHandler implements EventHandler<ActionEvent> {
		public void handle(ActionEvent evt) {
			TextField txf = (TextField) evt.getTarget();
			// While count is still 0, drawCanvas shows only result.png, so the new name first
			// appears after a move.
			name = txf.getText();
			drawCanvas();
		}
	}

	// 迷路の生成
	private void createMaze(){
		// 迷路のサイズを定数として設定
		int maze_size = 9;

		// 迷路の初期化
		// 外周と柱を壁にし、スタートとゴールを置いた状態に戻す
		maze = new int[][] { { WALL, WALL, WALL, WALL, WALL, WALL, WALL, WALL, WALL }, 
					   { WALL, ROAD, ROAD, ROAD, ROAD, ROAD, ROAD, GOAL, WALL },
					   { WALL, ROAD, WALL, ROAD, WALL, ROAD, WALL, ROAD, WALL },
					   { WALL, ROAD, ROAD, ROAD, ROAD, ROAD, ROAD, ROAD, WALL },
					   { WALL, ROAD, WALL, ROAD, WALL, ROAD, WALL, ROAD, WALL },
					   { WALL, ROAD, ROAD, ROAD, ROAD, ROAD, ROAD, ROAD, WALL },
					   { WALL, ROAD, WALL, ROAD, WALL, ROAD, WALL, ROAD, WALL },
					   { WALL, KOMA, ROAD, ROAD, ROAD, ROAD, ROAD, ROAD, WALL },
					   { WALL, WALL, WALL, WALL, WALL, WALL, WALL, WALL, WALL } };

		/// ルールに従って棒を倒す(道を延ばしていく) ///////////////////////////
		// 迷路の周りは壁なので処理をわざわざ書かなくて良い
		for (int y = 2; y < maze_size - 1; y = y + 2) {

			// Pillars sit at even row y and even column x (2, 4, 6), nine in all, and each drops
			// one rod onto an orthogonal neighbour. Those neighbours never include the start at
			// [7][1] or the goal at [1][7], which both have odd coordinates.
			for (int x = 2; x < maze_size - 1; x = x + 2) {
				int nextX;
				int nextY;

				// 倒した先がすでに壁なら方向を選び直す
				do {
					// 左端の列では0～4、それ以外では0～2から方向を選ぶ（左には倒さない）
					int direction;
					// The value 4 matches no case, so the target stays on the pillar itself, which
					// is WALL, and the draw repeats. Column 2 therefore effectively chooses among
					// down, right, up and left.
					if (x == 2) {
						direction = (int) (Math.random() * 5);
					} else {
						direction = (int) (Math.random() * 3);
					}

					nextX = x;
					nextY = y;

					// The direction codes are 0 down a row, 1 right, 2 up and 3 left.
					switch (direction) {

					case 0:
						nextY += 1;
						break;
					case 1:
						nextX += 1;
						break;
					case 2:
						nextY -= 1;
						break;
					case 3:
						nextX -= 1;
						break;
					}
				} while (maze[nextY][nextX] == WALL);

				// The retry loop always ends, because the right neighbour is still ROAD when a
				// pillar is processed. Only the pillar two columns further right could reach that
				// cell, and it comes later and never falls left. Example: if pillar (2,4) fell
				// down onto (3,4), pillar (4,4) drawing 2 targets that wall and draws again.
				maze[nextY][nextX] = WALL;
			}
		}
		// updateMaze shows the new grid; start relies on this call to fill maze_gp the first time.
		updateMaze();
	}

	
	// 迷路の配列の中身が変わったときに表示画像も変える（GridPane)！！
	private void updateMaze(){
		// 前回の画像を取り除いてから並べ直す
		maze_gp.getChildren().clear();
		// A node can have only one parent, so each cell gets freshly built views. GridPane.add
		// takes the column before the row, so j comes first. For KOMA and GOAL the node added
		// second is drawn on top, so the piece sits on soil and the goal on road.
		for (int i = 0; i < 9; i++) {
			for (int j = 0; j < 9; j++) {
				wall_iv = new ImageView(wall_img);
				wall_iv.setFitWidth(50);
				wall_iv.setFitHeight(50);
	
				road_iv = new ImageView(road_img);
				road_iv.setFitWidth(50);
				road_iv.setFitHeight(50);
	
				koma_iv = new ImageView(koma_img);
				koma_iv.setFitWidth(50);
				koma_iv.setFitHeight(50);
	
				goal_iv = new ImageView(goal_img);
				goal_iv.setFitWidth(50);
				goal_iv.setFitHeight(50);

				soil_iv = new ImageView(soil_img);
				soil_iv.setFitWidth(50);
				soil_iv.setFitHeight(50);
	
				// 壁は０、道は１、コマは２、ゴールは３、コマの通った後の土が４
				if (maze[i][j] == WALL)
					maze_gp.add(wall_iv, j, i);
				else if (maze[i][j] == ROAD) {
					maze_gp.add(road_iv, j, i);
				} else if(maze[i][j] == KOMA){
					maze_gp.add(soil_iv, j, i);
					maze_gp.add(koma_iv, j, i);
				} else if(maze[i][j] == GOAL){
					maze_gp.add(road_iv, j, i);
					maze_gp.add(goal_iv, j, i);
				} else if(maze[i][j] == SOIL){
					maze_gp.add(soil_iv, j, i);
				}
			}
		}
	}

	// セーブイベントハンドラー
	private class SaveEventHandler implements EventHandler<ActionEvent> {
		public void handle(ActionEvent evt) {
			// Canvasの大きさのWritableImageを生成
			WritableImage image = new WritableImage((int) cv.getWidth(), (int) cv.getHeight());

			// スナップショット（実行時の表示状態の画像）を取得
			cv.snapshot(null, image);
			// Fileオブジェクトを作成
			File Picture = new File("CanvasImage.png");

			// WritableImageをBufferedImageに変換してファイルに出力
			try {
				// The relative file name resolves against the working directory. Any exception
				// while converting or writing only shows an error alert.
				ImageIO.write(SwingFXUtils.fromFXImage(image, null), "png", Picture);
			} catch (Exception e) {
				new Alert(Alert.AlertType.ERROR, "判定画像を保存できませんでした。").show();
			}
		}
	}

	// main() メソッド : プログラムの開始点
	public static void main(String[] args) {
		// launch builds the application object and calls start on the JavaFX application thread.
		launch(args); // JavaFX アプリケーションの起動
	}
}
