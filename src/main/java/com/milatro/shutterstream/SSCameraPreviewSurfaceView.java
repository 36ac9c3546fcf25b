package com.milatro.shutterstream;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceView;

/**
 * The preview surface of the main frame; it keeps the aspect ratio that setAspectRatio() gives it
 * within the space that the layout offers.
 */
public class SSCameraPreviewSurfaceView extends SurfaceView {

	private int m_horizontalWeight = 0;
	private int m_verticalWeight = 0;

	public SSCameraPreviewSurfaceView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public void setAspectRatio(int horizontalWeight, int verticalWeight)
	{
		m_horizontalWeight = horizontalWeight;
		m_verticalWeight = verticalWeight;
		requestLayout();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int height = MeasureSpec.getSize(heightMeasureSpec);
		if (0 < m_horizontalWeight && 0 < m_verticalWeight)
		{
			if (width * m_verticalWeight > height * m_horizontalWeight)
				width = height * m_horizontalWeight / m_verticalWeight;
			else
				height = width * m_verticalWeight / m_horizontalWeight;
		}
		setMeasuredDimension(width, height);
	}
}
