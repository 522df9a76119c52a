package com.lornera.wuliubao.control.listener;

/**
 * 照片选择结果的回调（见 PhotoChooseHelper）
 */
public interface OnPhotoChooseListener {

	/**
	 * 照片已保存到本地
	 * 
	 * @param index
	 *            doChoose 传入的序号
	 * @param filePath
	 *            本地 jpg 文件的路径（在 /Wuliubao/upload/ 下）
	 */
	void OnPhotoChooseSuccess(int index, String filePath);

	/**
	 * 照片选择失败
	 * 
	 * @param index
	 *            doChoose 传入的序号
	 * @param message
	 *            给用户看的错误信息
	 */
	void OnPhotoChooseFailure(int index, String message);
}
