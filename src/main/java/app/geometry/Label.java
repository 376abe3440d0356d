package app.geometry;

/**
 * An edge or node label: its size, its placement model and its placed position (upper-left
 * corner, absolute).
 */
public class Label
{
    private final LabelModel model;
    private double width;
    private double height;
    private double offsetX;
    private double offsetY;

    public Label(LabelModel model, double width, double height)
    {
        this.model = model;
        this.width = width;
        this.height = height;
    }

    public LabelModel getModel()
    {
        return model;
    }

    public LabelModel getLayout()
    {
        return getModel();
    }

    public double getWidth()
    {
        return width;
    }

    public double getHeight()
    {
        return height;
    }

    void setSize(double width, double height)
    {
        this.width = width;
        this.height = height;
    }

    public void setOffset(double x, double y)
    {
        offsetX = x;
        offsetY = y;
    }

    public double getOffsetX()
    {
        return offsetX;
    }

    public double getOffsetY()
    {
        return offsetY;
    }
}
