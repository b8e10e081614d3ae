/*
 * Generic reply envelope read from the server's JSON: a typed result payload, a status, and an
 * optional list of return entries.
 */
package cn.renberia.common;

import cn.renberia.fps.utils.ResponseStatusEnum;

import java.util.ArrayList;
import java.util.List;

public class WebMessage<T> {
  private T result;
  private ResponseStatusEnum status;
  private List<RetDTO> retList;

  
  public T getResult() {
    return result;
  }

  
  public void setResult(T result) {
    this.result = result;
  }

  
  public ResponseStatusEnum getStatus() {
    return status;
  }

  
  public void setStatus(ResponseStatusEnum status) {
    this.status = status;
  }

  
  public List<RetDTO> getRetList() {
    return retList;
  }

  
  public void setRetList(List<RetDTO> retList) {
    this.retList = retList;
  }
  
  /**
   * Creates the list on first use, so a message built by the default constructor can be appended
   * to without calling setRetList first.
   */
  public void addRet(RetDTO ret) {
    if (retList == null) {
      retList = new ArrayList<RetDTO>();
    }
    retList.add(ret);
  }
}
