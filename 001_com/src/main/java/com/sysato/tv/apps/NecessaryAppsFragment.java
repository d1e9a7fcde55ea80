/*
 * Requests a recommended-app list through AppListRequest and drops apps for which
 * PackageUtils.isInstalledWithVersion holds at their listed version. The rest are laid out as a
 * two-column grid inside a scrolling ContentStateLayout. onCreateView builds the layout and starts
 * the request, the response callback switches between the content and error views, and clicking
 * the error view starts the request again. The click handler, focus handling and the four move
 * methods all update shared selection fields by index and view. A click opens the app's detail URI
 * in the hosting activity.
 */
package com.sysato.tv.apps;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.sysato.tv.activity.base.BaseVideoActivity;
import com.sysato.tv.helper.AppListRequest;
import com.sysato.tv.models.api.InstallNecessaryResult;
import com.sysato.tv.util.PackageUtils;
import com.sysato.tv.view.item.AppItemView2;
import com.sysato.tv.view.layout.ContentStateLayout;
import com.bravovio.web.WebCallback;
import com.bravovio.web.WebResponse;

import java.util.ArrayList;
import java.util.List;

/**
 * 云推荐安装页面
 */
public class NecessaryAppsFragment extends BaseAppsFragment {

	private ContentStateLayout contentLayout;
	private RelativeLayout appContainer;
	
	/**
	 * Read from display metrics; populateItems scales every size and margin from it against a
	 * 1920-pixel design width.
	 */
	private int screenWidth;
	private int rowCount;
	private static final int STATE_OK = 0;
	private static final int STATE_RETRY = 1;
	private static final int STATE_ERROR = 2;
	private static final int STATE_EMPTY = 2;
	private static final String DETAIL_URI_PREFIX = "truecolor-apk://detail/";
	
	// Item 焦点，屏幕滚动跟随
	private int state = STATE_RETRY;
	/**
	 * Index into appInfos and appItems; item i sits in row i/2, column i%2.
	 */
	private int selectedIndex=0;
	/**
	 * Count after filtering; populateItems and the move methods use it as the upper bound.
	 */
	private int totalCount=0;
	private View selectedView;
	/**
	 * Parallel to appInfos by index and rebuilt by each populateItems.
	 */
	private AppItemView2[] appItems;
	
	private List<InstallNecessaryResult.AppInfo> appInfos;
	
	/**
	 * An InstallNecessaryResult with status "success" shows the filtered list; a null result or
	 * another result type shows the error view and drops focus. A result of that type with any
	 * other status changes nothing.
	 */
	private WebCallback installListener = new WebCallback() {
		
		@Override
		public void onResponse(WebResponse response) {
			if(response.result!=null && response.result instanceof InstallNecessaryResult){
				InstallNecessaryResult result = (InstallNecessaryResult)response.result;
				if(result.status.equals("success")){
					setState(STATE_OK);
					// Cleared so populateItems takes the view at selectedIndex from the rebuilt
					// items.
					selectedView = null;
					appInfos = filterInstalled(result.data);
					// Must be set before populateItems, which reads totalCount to size the last
					// row.
					totalCount = appInfos.size();
					populateItems(appInfos);

					contentLayout.showContent();
				}
			}else{
				setState(STATE_ERROR);
				onFocusChanged(false);
				contentLayout.showError();
			}
		}
	};
	

	/**
	 * Item 点击监听
	 */
	private View.OnClickListener itemClickListener = new View.OnClickListener() {

		@Override
		public void onClick (final View v) {
			if (v.getTag() != null) {
				int index = (Integer) v.getTag();
				if (index != selectedIndex) {
					if (selectedView != null)
						selectedView.setSelected (false);
					selectedIndex = index;
				}
				selectedView = v;
				if (!v.isSelected()) {
					v.setSelected (true);
				}
				onFocusChanged (true);
				// The detail URI is the prefix plus id and package joined by a slash; id 42 with
				// package x.y gives the prefix followed by 42/x.y. The hosting activity must be a
				// BaseVideoActivity.
				InstallNecessaryResult.AppInfo appInfo = appInfos.get(selectedIndex);
				String uri = buildDetailUri(String.valueOf(appInfo.id), appInfo.packageName);
				((BaseVideoActivity)getActivity()).openUri(uri);
			}
		}
		
	};
	
	private View.OnClickListener retryClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// Shows the loading view and drops focus until the new response arrives.
			setState(STATE_RETRY);
			contentLayout.showLoading();
			onFocusChanged(false);
			AppListRequest.fetchAppList(installListener);
		}
	};
	
	private String buildDetailUri(String id, String packageName){
		return DETAIL_URI_PREFIX+id+"/"+packageName;
	}
	
	
//	========== UI state relative ==========
	private void setState(int newState){
		state = newState;
	}
	
	private void populateItems(List<InstallNecessaryResult.AppInfo> infos){
		appInfos = infos;
		appContainer.removeAllViews();
		
		int total = infos.size();
		if(this.appInfos != null){
			// Rows round up: 5 apps give 2 + 1 = 3 rows, and the last row then holds totalCount%2
			// = 1 item, while every other row holds 2.
			rowCount = (total/2) + (total%2>0 ? 1:0);
			int columnCount;
			appItems = new AppItemView2[this.appInfos.size()];
			
			for(int i=0;i<rowCount;i++){
				
				columnCount = (i==rowCount-1) && totalCount%2!=0 ? totalCount%2 : 2;
				
				for(int j=0;j<columnCount;j++){
					RelativeLayout.LayoutParams params = 
							new RelativeLayout.LayoutParams(561*screenWidth/1920, 162*screenWidth/1920);
					int index = i*2 + j;
					// The spare width is split into three equal gaps: before, between and after
					// the two columns. Example at 1920 pixels with a 1500-pixel scroll width:
					// items are 561 wide and the gap is (1500 - 1122)/3 = 126, so the columns
					// start at 126 and 813.
					int colSpace = (contentLayout.contentScroll.getWidth() 
							- (561*screenWidth/1920*2))/3;
					appItems[index]	= new AppItemView2(getActivity());
					appItems[index].setTag(index);
					appItems[index].setViewDate(appInfos.get(index));
					appItems[index].setOnClickListener(itemClickListener);
					
					// At 1920 pixels rows are 162 tall with 20-pixel gaps, so row i starts at 20 +
					// 182*i; the last row also gets a 40-pixel bottom margin.
					int top;
					if(i==0)
						top = 20*screenWidth/1920;
					else
						top = 20*screenWidth/1920
								+ (162*screenWidth/1920+20*screenWidth/1920)*i;
					params.setMargins(colSpace + (561*screenWidth/1920+colSpace)*j, top, 
							0, i==rowCount-1 ? (40*screenWidth/1920):0);
					appContainer.addView(appItems[index], params);
					
					/* Keep the selected item selected after rebuilding */
					if(index ==selectedIndex){
						selectedView = appItems[selectedIndex];
						// The rebuilt view only shows as selected while the base class's focused
						// flag is set.
						if(focused)
							selectedView.setSelected(true);
					}
				}
			}
		}
	}
	
	/**
	 * Returns a new list of the apps for which isInstalledWithVersion is false, leaving the input
	 * list untouched.
	 */
	private List<InstallNecessaryResult.AppInfo> filterInstalled(List<InstallNecessaryResult.AppInfo> infos){
		int total = infos.size();
		List<InstallNecessaryResult.AppInfo> waitinf=new ArrayList<InstallNecessaryResult.AppInfo>();
		InstallNecessaryResult.AppInfo info;
		for(int i=0;i<total;i++){
			info = infos.get(i);
			if(!PackageUtils.isInstalledWithVersion(getActivity(), 
					info.packageName, info.version))
				waitinf.add(info);
		}
		return waitinf;
	}
	
//	========== overrides of BaseAppsFragment ==========

	public int getItemCount() {
		// In error state the error view counts as the single item, so it can take focus.
		if(state==STATE_ERROR) return 1;
		return appInfos==null?0:appInfos.size();
	}
	
	@Override
	public void onFocusChanged(boolean hasFocus) {
		super.onFocusChanged(hasFocus);
		// Picks the selection view lazily: the error view when there are no apps and the state is
		// error, otherwise the container child at selectedIndex.
		if (selectedView == null) {
			if (appInfos == null || appInfos.size() <= 0){
				if(state ==STATE_ERROR)
					selectedView = contentLayout.errorView;
			}else
				selectedView = appContainer.getChildAt(selectedIndex);
		}
		if (selectedView != null)
			selectedView.setSelected(hasFocus);
	}
	
	
	@Override
	public boolean moveLeft() {
		boolean result = false;
		// Only a right-column (odd) index moves left, to index - 1; for example 3 goes to 2.
		// Left-column indexes return false.
		if(selectedIndex > 0){
			if(selectedIndex%2 !=0){
				selectedView.setSelected(false);
				selectedIndex = selectedIndex - 1;
				selectedView = appItems[selectedIndex];
				selectedView.setSelected(true);
				result = true;
			}
		}
		return result;
	}
	
	@Override
	public boolean moveRight() {
		// A left-column (even) index consumes the key even with no right neighbour, as for the
		// lone item in an odd last row; right-column indexes return false.
		if(selectedIndex < totalCount){
			if(selectedIndex%2 !=1){
				if(selectedIndex+1 < totalCount && appItems[selectedIndex+1] != null){
					selectedView.setSelected(false);
					selectedIndex = selectedIndex + 1;
					selectedView = appItems[selectedIndex];
					selectedView.setSelected(true);
				}
				return true;
			}
		}
		return false;
	}
	
	@Override
	public boolean moveUpRow() {
		// Steps back two to move up one row and scrolls to the target row times the item height;
		// for example index 5 goes to 3 and scrolls to one row height.
		if((selectedIndex-2)>=0){
			selectedView.setSelected(false);
			selectedIndex = selectedIndex - 2;
			if(selectedIndex >= 0)
				contentLayout.contentScroll.smoothScrollTo(0, 
						selectedIndex/2 * selectedView.getHeight());
			selectedView = appItems[selectedIndex];
			if(selectedView != null)
				selectedView.setSelected(true);
		}
		return true;
	}
	
	@Override
	public boolean moveDownRow() {
		// Moves down only when index + 2 exists: with 5 items, index 3 stays because 5 is not
		// below 5. Both row moves always return true.
		if((selectedIndex+2)<totalCount && appItems[selectedIndex+2] != null){
			selectedView.setSelected(false);
			selectedIndex = selectedIndex + 2;
			if(selectedIndex >= 0)
				contentLayout.contentScroll.smoothScrollTo(0, 
						selectedIndex/2 * selectedView.getHeight());
			selectedView = appItems[selectedIndex];
			selectedView.setSelected(true);
		}
		return true;
	}
	
	@Override
	public View getFocusedView() {
		return selectedView;
	}
	
//	========== life cycle of fragment ==========
	
	@Override
	public void onCreate (Bundle savedInstanceState) {
		super.onCreate (savedInstanceState);
	}

	@Override
	public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		contentLayout = new ContentStateLayout(getActivity());
		appContainer = new RelativeLayout(getActivity());
		contentLayout.contentScroll.addView(appContainer, 
				new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
		contentLayout.errorView.setOnClickListener(retryClickListener);
		// Set before the request starts, so it is ready whenever the response calls populateItems.
		screenWidth =
				getResources ().getDisplayMetrics ().widthPixels;
		AppListRequest.fetchAppList(installListener);
        return contentLayout;
    }


}
