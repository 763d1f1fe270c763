/*
 * Scans the DCIM/CCT folder tree on external storage for image files and lists them through
 * TextArrayAdapter, or shows a toast and closes when none is found. Tapping a row decodes that
 * file into a Bitmap, hands it to ControlManager and starts the decode-wait screen with request
 * code 1. onActivityResult recycles that bitmap and closes this screen or keeps it open depending
 * on the result code. A long press opens a rename/delete menu. Both that menu and the rename
 * dialog report back to the same onClick, which shares OpFilePos and edit with onItemLongClick.
 */
package jp.co.sydetia.cctmobile.src.view;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import jp.co.sydetia.cctmobile.src.R;
import jp.co.sydetia.cctmobile.src.util.ControlManager;
import jp.co.sydetia.cctmobile.src.util.TextArrayItem;

/*
 * ファイルリスト画面
 */
public class FileListView extends ListActivity implements DialogInterface.OnClickListener , AdapterView.OnItemLongClickListener {
	/**
	 * Full paths of the images found, in scan order; filled only in onCreate and read by position
	 * in onItemLongClick.
	 */
	ArrayList<String> imgList = new ArrayList<String>();	//画像ファイルリスト
	/**
	 * Rename field, created when the rename choice is picked and read when that dialog's positive
	 * button comes back through onClick.
	 */
	EditText edit;											//ファイル編集用
	TextArrayAdapter adapter;
	String OpFileName;										//操作ファイル名
	Object OpObjParent;										//クリック項目
	/**
	 * Row of the last long press; onClick uses it both for the menu choice and for the later
	 * rename confirmation.
	 */
	int OpFilePos;
	/**
	 * Limit in bytes: 2,999,999 is decoded and shown with date and size, while 3,000,000 and above
	 * is not.
	 */
	final int IMAGE_MAX_SIZE = 3000000;						//イメージファイルサイズ上限
	/*
	 * 画面を生成したときが起動時
	 * (non-Javadoc)
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		String name;
		File file;
		File subFile;
		ArrayList<String> dirList = new ArrayList<String>();
		String[] subFileName;
		List<TextArrayItem> items = new ArrayList<TextArrayItem>();
		int pos;
		int fileCount =0;
		 
		/*-----------------------------------------------------------------
		 * (1)画面生成
		 */
		super.onCreate(savedInstanceState);
		
		/*-----------------------------------------------------------------
		 * (2)画像ファイルを検索
		 */
		
		//(2.1)画像ファイルの参照（DCIM/CCT）
		file = Environment.getExternalStorageDirectory();
		// dirList works as a queue: pos moves forward while found subfolders are appended, so the
		// tree is walked breadth-first without recursion; e.g. CCT holding a.jpg and folder A
		// lists a.jpg, appends A at index 1, then scans A on the next pass.
		dirList.add( file.getPath() + "/DCIM/CCT" );
		pos = 0;
		while(dirList.size() > pos){
			subFile = new File( dirList.get(pos) );
			name = subFile.getName();
			// A folder whose name starts with a dot is neither listed nor searched, so nothing
			// below it is queued either.
			if(false == name.startsWith(".")){

				subFileName = subFile.list();
				// A directory that cannot be listed is skipped; the directories still queued in
				// dirList are visited.
				if(null == subFileName){
					pos++;
					continue;
				}
				// サブフォルダの検索
				for(int i=0; subFileName.length  >i; i++){
					file = new File( subFile.getPath() + "/" + subFileName[i]);
					if(file.isDirectory()){
						dirList.add( subFile.getPath() + "/" + subFileName[i] );
						
					}else if(	file.getName().endsWith("jpg") || 
								file.getName().endsWith("JPG") ||
								file.getName().endsWith("png") || 
								file.getName().endsWith("PNG")	||
								file.getName().endsWith("bmp") || 
								file.getName().endsWith("BMP")
						){
						// Each match goes both to imgList and, as a folder/name TextArrayItem, to
						// the adapter's items, so both start in the same order; the name test is
						// on the ending only, all-lower or all-upper, so "a.Jpg" is skipped.
						imgList.add( subFile.getPath() + "/" + subFileName[i] );
						items.add(new TextArrayItem( subFile.getPath() , subFileName[i]));						
						 fileCount++;
					}
				}
			}
			pos++;
		}
		
		// fileCount rises with each imgList entry, so zero means no image was found anywhere in
		// the tree.
		if(0 != fileCount)
		{	
			for(int i=0; imgList.size() > i; i++ )
			{
				System.out.println("[" + i + "]" + imgList.get(i));
			}
			adapter = new TextArrayAdapter( getApplicationContext() , R.layout.file_list_view , items);
			
			/*-----------------------------------------------------------------
			 * (3)ファイル管理
			 */
			
			// (3.1)イベント
			getListView().setOnItemLongClickListener( this );
			
			
			//(3.2)画面表示
				setListAdapter( adapter );
			} else {	
			// 画像ファイルが一枚もない場合はエラーを表示
			Toast.makeText(this, R.string.ERR_MESSAGE_0022 , Toast.LENGTH_LONG).show();
			// The toast stays visible after the activity finishes, since it is not tied to this
			// screen's layout.
			finish();
		}
	}
	
	/*
	 * 画像リスト時
	 * (non-Javadoc)
	 * @see android.app.ListActivity#onListItemClick(android.widget.ListView, android.view.View, int, long)
	 */
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id ) {
		super.onListItemClick(l, v, position, id);
		
		// The adapter's item, not imgList, names the row: rename and delete reorder the adapter alone.
		File bmpData = new File( adapter.getItem( position ).getFileName() );
		System.out.println("onListItemClick");
		// 上限サイズ以上の画像ファイルと空のファイルは読み込まない
		if( IMAGE_MAX_SIZE > bmpData.length() && 0 != bmpData.length() ){
			
			/*-----------------------------------------------------------------
			 * (5)読み取り
			 */
			Intent intent = ControlManager.getIntent( ControlManager.M_DECODE_WAIT_VIEW );
			// The bitmap is passed through ControlManager, not the Intent; onActivityResult
			// recycles it and clears the slot.
			Bitmap  bmpImg = BitmapFactory.decodeFile( adapter.getItem( position ).getFileName() );
			ControlManager.setCCCData( bmpImg );
			startActivityForResult( intent , 1);				//読み取り要求 
			
		}
	}
	
	
	/*
	 * 画面が消えた時に管理用データのクリアなどの終了処理を行う
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
	   	
		if(null != imgList){
			imgList.clear();
			imgList = null;
		}
		// GC処理（リスト無くなった後でないと GCできないのでここで）
		System.gc();
	}

	/*
	 * 復号処理から戻ってきた時 
	 * (non-Javadoc)
	 * @see android.app.Activity#onActivityResult(int, int, android.content.Intent)
	 */
	@Override
	public void onActivityResult( int requestCode, int resultCode, Intent intent) {
		System.out.println("FileListView.onActiveResult req=" + requestCode + " rc=" + resultCode );
		
		
		// Fetched before the result checks so the bitmap is recycled on every return, whatever the
		// request or result code.
		Bitmap bitmap = ControlManager.getCCCData();
		/*-----------------------------------------------------------------
		 * 読み取り
		 */
		if ( 1 == requestCode) {
		
			if( RESULT_CANCELED == resultCode )
			{
				// 読み取り結果を破棄して画面を閉じる
				if(null != ControlManager.getDecodeResultData())
				{
					// The shared decode result is cleared before its reference is dropped, so a
					// cancelled read leaves nothing for the next screen.
					ControlManager.getDecodeResultData().clearData();
					ControlManager.setDecodeResultData(null);
				}
				finish();
			}
			else
			{
				// 判定フラグをみる
				if((resultCode & RESULT_FIRST_USER) == 0 )
				{
					// Reached when the RESULT_FIRST_USER bit (1) is clear: a result of 2 closes
					// the list, while RESULT_OK, which is -1 with every bit set, keeps it open.
					finish();
				}
			}
		
		}
		
		if(bitmap != null)
		{
			bitmap.recycle();
		}
		// Clearing the slot keeps a recycled bitmap from being handed out again.
		ControlManager.setCCCData(null);
		
	}

	@Override
	public boolean onItemLongClick( AdapterView<?> parent, View view, int position, long id) {
		// Menu order fixes the index onClick receives: 0 is rename and 1 is delete.
		final String[]  FILE_OPERATION_MENU = {getText(R.string.dialog_select_change).toString(), getText(R.string.dialog_select_delete).toString()};
		  
		OpFileName = imgList.get( position );
		// onClick reads the row from the adapter at this position, so it must be set before the
		// dialog can answer.
		OpFilePos = position;
		OpObjParent = parent;
        System.out.println("指定されたファイルは" + position + "番目の" + OpFileName + "というファイルです");
        new AlertDialog.Builder(this)
			.setTitle(		getText(R.string.dialog_title_file_edit).toString())
				.setItems(	FILE_OPERATION_MENU , this )
				.create().show();
        
		// Consumed, so the row's click does not also start a decode.
    	return( true );
	}
	
	/*
	 * ダイアログ表示時
	 * (non-Javadoc)
	 * @see android.content.DialogInterface.OnClickListener#onClick(android.content.DialogInterface, int)
	 */
	@Override
	public void onClick(DialogInterface dialog, int which) {
		
		// onClick serves two dialogs: the menu passes its index 0 or 1, the rename dialog passes
		// BUTTON_POSITIVE or BUTTON_NEGATIVE, which are negative constants and never clash with
		// those indexes.
		TextArrayItem item = adapter.getItem(OpFilePos);
		File file =  new  File( item.getFileName());
		switch (which) {
			// 問い合わせ : キャンセル
			case DialogInterface.BUTTON_NEGATIVE:
				dialog.cancel();
				break;
				
			// ファイル名変更
			case 0:
				AlertDialog.Builder alert = new AlertDialog.Builder(this);
				// A new field per rename, pre-filled with the row's current text.
				edit = new EditText( this );
				edit.setText( item.getText() );
				alert.setView( edit );
				// Both buttons route back into this same onClick, landing in the BUTTON_POSITIVE
				// or BUTTON_NEGATIVE case.
				alert.setPositiveButton( R.string.dialog_select_change, this );
				alert.setNegativeButton( R.string.dialog_select_cancel, this );
				alert.show();
			
			break;  	
				
			// ファイル名変更実行 (問い合わせ : 変更)
			case DialogInterface.BUTTON_POSITIVE:
				File NewFile;
				// The new file stays in the item's folder; the typed text is used as the whole new
				// name.
				NewFile = new File( item.getDir() + "/" + edit.getText().toString() );

				
				// A failed rename leaves the list as it is.
				if(!file.renameTo( NewFile )) break;
				
				// Removing and re-adding moves the renamed row to the end of the list, and the
				// adapter refreshes the view.
				adapter.remove(item);
				item.setText(edit.getText().toString());
				adapter.add(item);
		
				break;   
			// ファイル削除
			case 1:
				// The toast names the full path and appears before the deletion runs.
				Toast.makeText(	getApplicationContext(), item.getFileName() + " "+ getText( R.string.INFO_MESSAGE_0007 ).toString() , Toast.LENGTH_LONG ).show();
				
				adapter.remove(item);
				// The row leaves the list first, then the file is deleted from storage.
				file.delete();
				break;
			}
		}
	
	/**
	 * Builds each row from the items list it was given, choosing the row text by the file's
	 * current size on disk.
	 */
	public class TextArrayAdapter extends ArrayAdapter<TextArrayItem> {
		
		private List<TextArrayItem> items;
		private LayoutInflater inflater;
		private int textViewResourceId;
		public TextArrayAdapter(Context context, int textViewResourceId, List<TextArrayItem> items) {
			super(context, textViewResourceId, items);
			this.textViewResourceId = textViewResourceId;
			this.items = items;
			inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A new row view is inflated on every call; convertView is replaced rather than
			// reused.
			convertView = inflater.inflate(textViewResourceId, null);
			final TextArrayItem item = items.get(position);
			File bmpData = new File( item.getFileName() );
			// The row layout's TextView is found by its tag "text".
			TextView text = (TextView)convertView.findViewWithTag("text");
			
			// Zero bytes gets an error line; under IMAGE_MAX_SIZE gets date and size; anything
			// larger gets a different error line, matching the sizes onListItemClick refuses to
			// decode.
			if( 0 == bmpData.length())
			{
				text.setText(item.getFileName() + "\n" + getText( R.string.ERR_MESSAGE_0020 ).toString() );
			}
			else if( IMAGE_MAX_SIZE > bmpData.length()  )
			{
				text.setText(item.getFileName() + "\n" + item.toDateString() + "\t" + item.getSizetoString() );
			}
			else
			{
				text.setText(item.getFileName() + "\n" + getText( R.string.ERR_MESSAGE_0011 ).toString() );
			}
			
			return convertView;
		}
	}
}
