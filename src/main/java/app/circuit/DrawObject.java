package app.circuit;

public class DrawObject
{
    public DrawObject.ObjectType type;
    public float[]bounds;
    public float[]parameters;
    public float[]circle;
    /**
     * Arrays are fixed length: four bounds, seven parameters, and a circle's centre and radius.
     */
    public DrawObject()
    {
        bounds = new float[4];
        parameters = new float[7];
        circle = new float[3];
    }
    public enum ObjectType{
        LINE_OBJECT, WIRE_OBJECT, ARC_OBJECT, CIRCLE_OBJECT, TEXT_OBJECT, INDICATOR_OBJECT,
        PICTURE_OBJECT
    }
}
