/*
 * Declares get and set pairs for a field's graphical layout data: a reference, a layout id, an
 * Android Point position, and text attributes for prompt and value.
 */
package com.alnetra.handysafe.model;

import android.graphics.Point;

public interface MGraphicalMetadata {
    int Reference();
    void SetReference(int aReference);

    int LayoutId();
    void SetLayoutId(int aLayoutId);
    
    Point Position();
    void SetPosition(Point aPosition);
    
    TTextAttributes PromptTextAttributes();
    void SetPromptTextAttributes(TTextAttributes aAttributes);
    
    TTextAttributes ValueTextAttributes();
    void SetValueTextAttributes(TTextAttributes aAttributes);
}
