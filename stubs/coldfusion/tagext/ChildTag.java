// Stand-in for the host server's base of nested tags: finds the parent tag when the tag starts.
package coldfusion.tagext;

import coldfusion.runtime.ApplicationException;
import jakarta.servlet.jsp.tagext.Tag;
import jakarta.servlet.jsp.tagext.TagSupport;

public abstract class ChildTag extends GenericTag {

    private final Class<?> parentClass;

    public ChildTag(Class<?> parentClass) {
        this.parentClass = parentClass;
    }

    /** Receives the nearest enclosing tag of the parent class. */
    protected abstract void setAncestor(Tag ancestor);

    @Override
    protected void onTagStart() {
        Tag ancestor = TagSupport.findAncestorWithClass(this, parentClass);
        if (ancestor == null) {
            throw new ApplicationException("The tag " + tagNameFromClass() + " must be nested inside a "
                    + tagName(parentClass) + " tag.");
        }
        setAncestor(ancestor);
        super.onTagStart();
    }
}
