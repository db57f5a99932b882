// Stands for com.yzq.zxinglibrary.bean.ZxingConfig: the scanner's options passed in the intent.
package com.yzq.zxinglibrary.bean;

import java.io.Serializable;

public class ZxingConfig implements Serializable {
    public boolean showAlbum = true;
}
