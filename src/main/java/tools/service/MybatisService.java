/*
 * Builds a MyBatis SqlSessionFactory from an XML configuration on the classpath, opens a
 * SqlSession, and returns a mapper proxy for the requested interface. Every initSqlSessionMapper
 * overload repeats these steps and differs only in the config file, environment id and auto-commit
 * mode it passes on. The opened session is kept in the sqlSession field, so callers read it back
 * through getSqlSession to commit, roll back or close. Each new call replaces that field.
 */
package tools.service;

import java.io.IOException;
import java.io.InputStream;

import org.apache.ibatis.io.Resources;
import org.apache.ibatis.session.SqlSession;
import org.apache.ibatis.session.SqlSessionFactory;
import org.apache.ibatis.session.SqlSessionFactoryBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MybatisService {
    private static final Logger LOGGER = LoggerFactory.getLogger(MybatisService.class);
    /**
     * Null until an init call or setSqlSession runs. A mapper returned earlier stays bound to the
     * session it came from, not to a later value of this field.
     */
    private SqlSession sqlSession;

    public SqlSession getSqlSession() {
        return sqlSession;
    }

    public void setSqlSession(SqlSession sqlSession) {
        this.sqlSession = sqlSession;
    }

    /**
     * The no-argument openSession leaves auto-commit off in MyBatis, so changes made through the
     * mapper need sqlSession.commit(). A missing resource surfaces as the IOException from
     * Resources.getResourceAsStream.
     */
    public <T> T initSqlSessionMapper(Class<T> mapperClass) throws IOException{
        String resource = "framework-mybatis-config.xml";
        //将MyBatis配置文件加载成一个输入流
        InputStream reader = Resources.getResourceAsStream(resource);
        //通过SqlSessionFactoryBuilder创建SqlSessionFactory实例
        SqlSessionFactory sqlSessionFactory = new SqlSessionFactoryBuilder().build(reader);
        //获得一个SqlSession的实例，它提供了对数据库执行SQL命令所需要的所有方法
        this.sqlSession = sqlSessionFactory.openSession();
        //通过SqlSession实例获取Mapper接口的实现类对象
        return sqlSession.getMapper(mapperClass);
    }

    /**
     * With autoCommitFlag true, each statement commits on its own and no explicit commit is
     * needed.
     */
    public <T> T initSqlSessionMapper(Class<T> mapperClass, boolean autoCommitFlag) throws IOException{
        String resource = "framework-mybatis-config.xml";
        //将MyBatis配置文件加载成一个输入流
        InputStream reader = Resources.getResourceAsStream(resource);
        //通过SqlSessionFactoryBuilder创建SqlSessionFactory实例
        SqlSessionFactory sqlSessionFactory = new SqlSessionFactoryBuilder().build(reader);
        //获得一个SqlSession的实例，autoCommitFlag决定是否自动提交
        this.sqlSession = sqlSessionFactory.openSession(autoCommitFlag);
        //通过SqlSession实例获取Mapper接口的实现类对象
        return sqlSession.getMapper(mapperClass);
    }

    /**
     * The environment argument selects the config entry with that id instead of the file's default
     * environment.
     */
    public <T> T initSqlSessionMapper(Class<T> mapperClass, boolean autoCommitFlag, String environment) throws IOException{
        String resource = "framework-mybatis-config.xml";
        //将MyBatis配置文件加载成一个输入流
        InputStream reader = Resources.getResourceAsStream(resource);
        //通过SqlSessionFactoryBuilder创建指定环境的SqlSessionFactory实例
        SqlSessionFactory sqlSessionFactory = new SqlSessionFactoryBuilder().build(reader, environment);
        //获得一个SqlSession的实例，autoCommitFlag决定是否自动提交
        this.sqlSession = sqlSessionFactory.openSession(autoCommitFlag);
        //通过SqlSession实例获取Mapper接口的实现类对象
        return sqlSession.getMapper(mapperClass);
    }

    /**
     * The caller names the config resource, and the file's default environment is used.
     */
    public <T> T initSqlSessionMapper(String resourceFileName, Class<T> mapperClass, boolean autoCommitFlag) throws IOException{
        //将MyBatis配置文件加载成一个输入流
        InputStream reader = Resources.getResourceAsStream(resourceFileName);
        //通过SqlSessionFactoryBuilder创建SqlSessionFactory实例
        SqlSessionFactory sqlSessionFactory = new SqlSessionFactoryBuilder().build(reader);
        //获得一个SqlSession的实例，autoCommitFlag决定是否自动提交
        this.sqlSession = sqlSessionFactory.openSession(autoCommitFlag);
        //通过SqlSession实例获取Mapper接口的实现类对象
        return sqlSession.getMapper(mapperClass);
    }

    public <T> T initSqlSessionMapper(String resourceFileName, Class<T> mapperClass, boolean autoCommitFlag, String environment) throws IOException{
        //将MyBatis配置文件加载成一个输入流
        InputStream reader = Resources.getResourceAsStream(resourceFileName);
        //通过SqlSessionFactoryBuilder创建指定环境的SqlSessionFactory实例
        SqlSessionFactory sqlSessionFactory = new SqlSessionFactoryBuilder().build(reader, environment);
        //获得一个SqlSession的实例，autoCommitFlag决定是否自动提交
        this.sqlSession = sqlSessionFactory.openSession(autoCommitFlag);
        //通过SqlSession实例获取Mapper接口的实现类对象
        return sqlSession.getMapper(mapperClass);
    }
}
