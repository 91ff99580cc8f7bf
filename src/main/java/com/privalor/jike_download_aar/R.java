package com.privalor.jike_download_aar;

public final class R
{

  private R()
  {
  }

  public static final class drawable
  {

	public static final int lingdang_de_jike_my_ak = 2131034144;
	
    private drawable()
    {
    }

  }

  public static final class string
  {

  	public static final int app_name = 2131296257;

    private string()
    {
    }

  }

}
