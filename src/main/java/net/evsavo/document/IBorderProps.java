/*
 * Gives access to an object's border property and background, and sets all seven borders in one
 * call.
 */
package net.evsavo.document;

public interface IBorderProps
{
  BorderProperty getBorderProperty();
  void setBorders(Border top, Border left, Border bottom, Border right, Border horz, Border vert, Border diag);
  Background getBackground();
}
