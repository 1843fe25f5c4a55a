/*
 * Wraps the UserModel box of the application's shared BoxStore with insert, delete and lookups by
 * the _id string. add() relies on queryByUid() to recover from a duplicate _id.
 */
package com.dalnero.nbiot.db;

import android.content.Context;

import com.dalnero.cube.application.MyApplication;

import io.objectbox.Box;
import io.objectbox.BoxStore;
import io.objectbox.exception.UniqueViolationException;
import io.objectbox.query.QueryBuilder;

import java.util.List;

public class UserModelDao {

	private Box<UserModel> userBeanBox;	//获取Box对象

	public UserModelDao(Context context) {
		BoxStore boxStore = MyApplication.getBoxStore();

		//创建Box后才可以使用
		userBeanBox = boxStore.boxFor(UserModel.class);

	}

	//插入单个元素数据
	public void add(UserModel userBean) {
		try {
			userBeanBox.put(userBean);
		}
		catch  (UniqueViolationException e) {
			// A put that collides on a unique value is retried as an update. The stored user with
			// the same _id is looked up and its id copied onto the new object, so the second put
			// targets that row.
			UserModel exitUser = queryByUid(userBean._id);
			userBean.id=exitUser.id;
			userBeanBox.put(userBean);
		}
	}

	//删除单个元素数据
	public void delete(UserModel userBean) {
		userBeanBox.remove(userBean);
	}

	//根据uid查询元素数据
	public UserModel queryByUid(String uid) {

		// The match ignores case. When several rows match, the last one in the result list is
		// returned; when none match, the method returns null.
		List<UserModel> list   = userBeanBox.query().equal(UserModel_._id,uid, QueryBuilder.StringOrder.CASE_INSENSITIVE).build().find();

		if(list != null && list.size() > 0) {
			return list.get(list.size() - 1);
		}

		return null;
	}

	public boolean isUserExit(String uid) {
		List<UserModel> list   = userBeanBox.query().equal(UserModel_._id,uid, QueryBuilder.StringOrder.CASE_INSENSITIVE).build().find();

		// True only for exactly one match; no match and two or more matches both give false.
		if(list != null && list.size() == 1) {
			return true;
		}

		return false;
	}

	//删除box内所有数据
	public void deleteAll() {
		userBeanBox.removeAll();
	}

}
